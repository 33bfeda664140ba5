/*
 * Fills one record from an array of text fields. Fields 0 to 4 hold label, description, variant,
 * kind and price, and the kind decides how many further fields become requiredLevel and values.
 * The caller passes the record's position as index. A short array throws
 * ArrayIndexOutOfBoundsException and a non-numeric field throws NumberFormatException; either way,
 * the fields set before the failure keep their new values.
 */
package unnamed;

public final class StageConfig {

    public int index = 0;
    public String label = null;
    public String description = null;
    public int kind = 0;
    public int price = 0;
    public int variant = 0;
    public int[] values = null;
    public int slot = 0;
    /**
     * Set only for kinds 2 to 6, so it keeps its previous value when a kind 1 record is parsed
     * into the same object.
     */
    public int requiredLevel;

    public final void parseRecord(String[] parts, int index) {
        this.index    = index;
        this.label    = parts[0];
        this.description = parts[1];
        // variant is read before kind is tested because kind 1 uses it to choose the length of
        // values.
        this.variant  = Integer.parseInt(parts[2]);
        this.kind     = Integer.parseInt(parts[3]);
        this.price    = Integer.parseInt(parts[4]);

        // Kind 1
        if (this.kind == 1) {
            // Kind 1 has no requiredLevel, and its values start at field 5. Variant 3 needs 10
            // fields and variant 7 needs 11, while any other variant needs 7 and yields two
            // values.
            if (this.variant == 3) {
                values = new int[5];
                values[0] = Integer.parseInt(parts[5]);
                values[1] = Integer.parseInt(parts[6]);
                values[2] = Integer.parseInt(parts[7]);
                values[3] = Integer.parseInt(parts[8]);
                values[4] = Integer.parseInt(parts[9]);
            } else if (this.variant == 7) {
                values = new int[6];
                values[0] = Integer.parseInt(parts[5]);
                values[1] = Integer.parseInt(parts[6]);
                values[2] = Integer.parseInt(parts[7]);
                values[3] = Integer.parseInt(parts[8]);
                values[4] = Integer.parseInt(parts[9]);
                values[5] = Integer.parseInt(parts[10]);
            } else {
                values = new int[2];
                values[0] = Integer.parseInt(parts[5]);
                values[1] = Integer.parseInt(parts[6]);
            }
        }
        // Kind 2
        if (this.kind == 2) {
            // Kinds 2 and 3 read requiredLevel from field 5 before five values, so they need 11
            // fields.
            requiredLevel = Integer.parseInt(parts[5]);
            values = new int[5];
            values[0] = Integer.parseInt(parts[6]);
            values[1] = Integer.parseInt(parts[7]);
            values[2] = Integer.parseInt(parts[8]);
            values[3] = Integer.parseInt(parts[9]);
            values[4] = Integer.parseInt(parts[10]);
        }

        // Kind 3
        if (this.kind == 3) {
            requiredLevel = Integer.parseInt(parts[5]);
            values = new int[5];
            values[0] = Integer.parseInt(parts[6]);
            values[1] = Integer.parseInt(parts[7]);
            values[2] = Integer.parseInt(parts[8]);
            values[3] = Integer.parseInt(parts[9]);
            values[4] = Integer.parseInt(parts[10]);
        }

        // Kind 4
        if (this.kind == 4) {
            // Kinds 4 to 6 need 7 fields. Any other kind leaves values and requiredLevel as they
            // were.
            requiredLevel = Integer.parseInt(parts[5]);
            values = new int[1];
            values[0] = Integer.parseInt(parts[6]);
        }

        // Kind 5
        if (this.kind == 5) {
            requiredLevel = Integer.parseInt(parts[5]);
            values = new int[1];
            values[0] = Integer.parseInt(parts[6]);
        }

        // Kind 6
        if (this.kind == 6) {
            requiredLevel = Integer.parseInt(parts[5]);
            values = new int[1];
            values[0] = Integer.parseInt(parts[6]);
        }
    }
}
