/*
 * Runs save on disposal bills and checks what they may reference: only clear-bill entries that are
 * audited, that did not come from a merge, and that no other disposal uses. Invoice numbers must
 * also be unique, and the bill needs a number. Q1 is status C and Q2 status B, and the not-audited
 * message goes to the bill that references Q2.
 */
package kd.fi.fa.opplugin.changebill.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.fi.fa.FaTestData;

class FaDisposalSaveValidatorTest {
    @Test
    void savesOnlyDisposalOfAuditedUndisposedClearEntries() {
        // D0 is loaded but never saved, and it holds entry 703011. D1's two blank invoice numbers
        // are not counted as duplicates, but D3's repeated F3 is.
        FaTestData.load("{'fa_clearbill': ["
                + "{'id': 70301, 'billno': 'Q1', 'billstatus': 'C', 'detail_entry': [{'id': 703011}, {'id': 703012}]},"
                + "{'id': 70302, 'billno': 'Q2', 'billstatus': 'B', 'detail_entry': [{'id': 703021}]},"
                + "{'id': 70303, 'billno': 'Q3', 'billstatus': 'C', 'clearsource': 'MERGE', 'detail_entry': [{'id': 703031}]}],"
                + "'fa_cleardetail_base': [{'id': 703011, 'entrysid': 703011}, {'id': 703012, 'entrysid': 703012}, {'id': 703021, 'entrysid': 703021}, {'id': 703031, 'entrysid': 703031}],"
                + "'fa_disposal': [{'id': 70400, 'billno': 'D0', 'detail': [{'clearbill': 703011}]},"
                + "{'id': 70401, 'billno': 'D1', 'detail': [{'clearbill': 703012}], 'invoice': [{'invoicenumber': 'F1'}, {'invoicenumber': ''}, {'invoicenumber': ''}]},"
                + "{'id': 70402, 'billno': 'D2', 'detail': [{'clearbill': 703021}, {'clearbill': 703011}]},"
                + "{'id': 70403, 'billno': 'D3', 'detail': [{'clearbill': 703031}], 'invoice': [{'invoicenumber': 'F3'}, {'invoicenumber': 'F3'}]},"
                + "{'id': 70404, 'billno': '', 'detail': [{'clearbill': 703011}]}]}");
        // D4 has an empty billno and reuses 703011, which D0 already holds. D2 references Q2's
        // entry, which is not audited.
        OperationResult result = FaTestData.run("save", "fa_disposal", 70401L, 70402L, 70403L, 70404L);
        assertEquals(Collections.singletonList(70401L), result.getSuccessPkIds());
        assertEquals("清理单“Q3”由合并单产生，不允许做资产处置。\n"
                + "请确认单据在当前组织下有可用的编码规则。\n"
                + "处置资产详情引用的清理单不为审核状态。\n"
                + "发票号码不能重复\n"
                + "第1行分录已被处置。\n", FaTestData.messages(result));
    }
}
