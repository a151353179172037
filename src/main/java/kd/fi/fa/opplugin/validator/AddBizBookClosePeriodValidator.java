/*
 * No business may be added to a book whose current period is already closed: for each bill, the
 * asset books of its org (only the book of the bill's depreciation use when a depreciation use key
 * is given) whose largest closed period starts on or after their current period are named in one
 * error.
 */
package kd.fi.fa.opplugin.validator;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.common.util.Fa;

public class AddBizBookClosePeriodValidator extends AbstractValidator {

    private final String orgKey;

    private final String depreUseKey;

    public AddBizBookClosePeriodValidator(String orgKey, String depreUseKey) {
        this.orgKey = orgKey;
        this.depreUseKey = depreUseKey;
    }

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            List<QFilter> filters = new ArrayList<>(2);
            filters.add(new QFilter("org", "=", bill.getLong(Fa.id(orgKey))));
            if (StringUtils.isNotBlank(depreUseKey)) {
                filters.add(new QFilter("depreuse", "=", bill.getLong(Fa.id(depreUseKey))));
            }
            List<String> closedBooks = new ArrayList<>(1);
            for (DynamicObject book : QueryServiceHelper.query("fa_assetbook",
                    "name,curperiod.begindate curbegin,mxcloseperiod.begindate closebegin", filters.toArray(new QFilter[0]))) {
                Date curBegin = book.getDate("curbegin");
                Date closeBegin = book.getDate("closebegin");
                if (curBegin != null && closeBegin != null && !closeBegin.before(curBegin)) {
                    closedBooks.add(book.getString("name"));
                }
            }
            if (!closedBooks.isEmpty()) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("账簿“%s”的当前期间已关账，不能新增业务。",
                        "AddBizBookClosePeriodValidator_0", "fi-fa-opplugin", new Object[0]), String.join(",", closedBooks)));
            }
        }
    }
}
