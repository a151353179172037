/*
 * Codes an inventory record takes when it is worked off; each constant's name is the code stored in
 * the record's field.
 */
package kd.fi.fa.business.enums.inventory;

public enum InventoryBackLogEnum {
    /** inventorystate: the asset has been counted. */
    A,
    /** inventoryway: the asset was not found. */
    D
}
