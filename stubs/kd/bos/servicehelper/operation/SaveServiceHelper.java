/* Stand-in for the platform: writes entities with their entries, inserting or updating each row. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.ORM;

public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] objects) {
        ORM.save(objects);
        Object[] ids = new Object[objects.length];
        for (int i = 0; i < objects.length; i++) {
            ids[i] = objects[i].getPkValue();
        }
        return ids;
    }

    public static Object[] save(MainEntityType type, DynamicObject[] objects) {
        return save(objects);
    }

    /** Saves through the entity's save operation, with its plug-ins and validators. */
    public static OperationResult saveOperate(String entity, DynamicObject[] objects, OperateOption option) {
        return OperationServiceHelper.executeOperate("save", entity, objects, option);
    }

    public static void update(DynamicObject[] objects) {
        ORM.save(objects);
    }

    public static void update(DynamicObject object) {
        ORM.save(new DynamicObject[] {object});
    }
}
