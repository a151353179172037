/*
 * Stand-in for the platform: a condition on an entity's property path, joined with others by
 * and/or. The ORM turns it into a parameterised SQL condition (see ORM).
 */
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();
    private boolean valueIsProperty;

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    /** With valueIsProperty true, the value is another property path of the entity to compare with. */
    public QFilter(String property, String cp, Object value, boolean valueIsProperty) {
        this(property, cp, value);
        this.valueIsProperty = valueIsProperty;
    }

    public boolean isValueProperty() {
        return valueIsProperty;
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    /** The filters joined to this one, each as {"and" | "or", QFilter}. */
    public List<Object[]> getNests() {
        return nests;
    }

    public QFilter and(QFilter other) {
        if (other != null) {
            nests.add(new Object[] {"and", other});
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter other) {
        if (other != null) {
            nests.add(new Object[] {"or", other});
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder(property + " " + cp + " " + value);
        for (Object[] n : nests) {
            s.append(' ').append(n[0]).append(" (").append(n[1]).append(')');
        }
        return s.toString();
    }
}
