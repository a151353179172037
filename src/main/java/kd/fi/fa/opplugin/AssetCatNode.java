/*
 * A node of the asset category tree that AssetCategoryValidator checks. A node is checked when a
 * policy entry names its category, or when all of its children end up checked: a category is
 * covered by its own entry or by entries of all its sub-categories.
 */
package kd.fi.fa.opplugin;

import java.util.ArrayList;
import java.util.List;

public class AssetCatNode {

    long id;

    long parentId;

    String number;

    boolean checked;

    private final List<AssetCatNode> children = new ArrayList<>();

    public AssetCatNode(long id, long parentId, String number) {
        this.id = id;
        this.parentId = parentId;
        this.number = number;
    }

    public void check() {
        checked = true;
    }

    public void addChildren(List<AssetCatNode> childNodes) {
        children.addAll(childNodes);
    }

    /**
     * 自下而上校验：下级类别全部已选时，本类别视为已选
     */
    public void validate() {
        children.forEach(AssetCatNode::validate);
        if (!checked && !children.isEmpty() && children.stream().allMatch(v -> v.checked)) {
            checked = true;
        }
    }
}
