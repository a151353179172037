/* Stand-in for the platform: the type of a basedata entity, with its number and name fields. */
package kd.bos.entity;

public class BasedataEntityType extends MainEntityType {
    public String getNameProperty() {
        return "name";
    }

    public String getNumberProperty() {
        return "number";
    }
}
