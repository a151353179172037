/* Stand-in for the platform: a data entity as a validator sees it, with its index and bill number. */
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;

public class ExtendedDataEntity {
    private final DynamicObject dataEntity;
    private final int rowIndex;
    private String billNo;

    public ExtendedDataEntity(DynamicObject dataEntity, int rowIndex) {
        this.dataEntity = dataEntity;
        this.rowIndex = rowIndex;
        // This stub takes the bill number from the first of the fields billno and number that the
        // type has, not from the field that the entity's metadata names.
        for (String key : new String[] {"billno", "number"}) {
            if (dataEntity.getDataEntityType().getProperty(key) != null) {
                billNo = dataEntity.getString(key);
                break;
            }
        }
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public Object getBillPkId() {
        return dataEntity.getPkValue();
    }

    public Object getValue(String name) {
        return dataEntity.get(name);
    }

    public void setValue(String name, Object value) {
        dataEntity.set(name, value);
    }
}
