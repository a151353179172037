/*
 * Value object for one changed field of one pair of real card and financial card ids. Equality and
 * hash code both use all three values, so two instances built from the same ids and field count as
 * one key in a HashSet or HashMap.
 */
package kd.fi.fa.opplugin.changebill.dto;

import java.util.Objects;

/**
 * One changed field of one card pair on a change bill; equal when the cards and the field are.
 */
public class ChangeInfo {
    private final long realCardId;
    private final long finCardId;
    private final String field;

    public ChangeInfo(long realCardId, long finCardId, String field) {
        this.realCardId = realCardId;
        this.finCardId = finCardId;
        this.field = field;
    }

    public long getRealCardId() {
        return realCardId;
    }

    public long getFinCardId() {
        return finCardId;
    }

    public String getField() {
        return field;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ChangeInfo)) {
            return false;
        }
        ChangeInfo other = (ChangeInfo) o;
        // Objects.equals lets two null fields compare equal instead of throwing.
        return realCardId == other.realCardId && finCardId == other.finCardId && Objects.equals(field, other.field);
    }

    @Override
    public int hashCode() {
        return Objects.hash(realCardId, finCardId, field);
    }
}
