/*
 * Stand-in for the platform: the bill link records. They are the rows of t_botp_billtracker
 * (fid, fstableid, fsbillid, fttableid, ftbillid, fcreatetime), the table id of an entity being
 * EntityMetadataCache.loadTableDefine(entity, entity).getTableId().
 */
package kd.bos.servicehelper.botp;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.TableDefine;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowId;

public class BFTrackerServiceHelper {
    /**
     * The links from the given bills of the entity to their downstream bills; with onlyDirect
     * false, the links from those downstream bills onwards are added too.
     */
    public static List<BFRow> loadBillLinkDown(String entity, Long[] billIds, boolean onlyDirect) {
        EntityMetadataCache.getDataEntityType("botp_billtracker");
        Long tableId = EntityMetadataCache.exists(entity) ? EntityMetadataCache.loadTableDefine(entity, entity).getTableId() : new TableDefine(entity).getTableId();
        List<BFRow> rows = new ArrayList<>();
        Set<List<Long>> seen = new HashSet<>();
        Deque<Long[]> todo = new ArrayDeque<>();
        for (Long id : billIds) {
            todo.add(new Long[] {tableId, id});
        }
        while (!todo.isEmpty()) {
            Long[] source = todo.poll();
            if (!seen.add(Arrays.asList(source))) {
                continue;
            }
            String sql = "SELECT fstableid, fsbillid, fttableid, ftbillid FROM t_botp_billtracker WHERE fstableid = ? AND fsbillid = ? ORDER BY fid";
            for (Map<String, Object> r : DB.query(sql, new Object[] {source[0], source[1]})) {
                rows.add(new BFRow(new BFRowId(((Number) r.get("fstableid")).longValue(), ((Number) r.get("fsbillid")).longValue())));
                if (!onlyDirect) {
                    todo.add(new Long[] {((Number) r.get("fttableid")).longValue(), ((Number) r.get("ftbillid")).longValue()});
                }
            }
        }
        return rows;
    }
}
