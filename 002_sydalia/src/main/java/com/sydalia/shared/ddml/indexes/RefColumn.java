package com.sydalia.shared.ddml.indexes;

/**
 * Used to represent the pair of a referencing column and the column it references to in the referenced table.
 * It has no further use than just being a data structure. Used by the ForeignKey class to store the columns that comprise it.
 * For example, the column tnp_period_id references the column tnm_period_id.
 */
class RefColumn {
    /**
     * Contains the name of a column that belongs to the referencing columns in a foreign key.
     */
    String referencingColumn;
    /**
     * Contains the name of the column referenced by referencingColumn. This column belongs to the referenced table.
     */
    String referencedColumn;

    /**
     * Constructor
     * @param iReferencingColumn
     * @param iReferencedColumn
     */
    public RefColumn(String iReferencingColumn, String iReferencedColumn) {
        referencingColumn = iReferencingColumn;
        referencedColumn = iReferencedColumn;
    }

    public String getReferencing() {
        return referencingColumn;
    }

    public String getReferenced() {
        return referencedColumn;
    }

    public boolean equals(Object o) {
        if (o instanceof RefColumn) {
            // Throws NullPointerException if either column name of this pair is null.
            if ((referencingColumn.equals((((RefColumn) o).referencingColumn))) && (referencedColumn.equals((((RefColumn) o).referencedColumn))))
                return true;
            else
                return false;
        } else
            return false;
    }

    public int hashCode() {
        // Consistent with equals: two pairs that are equal produce the same joined string, e.g.
        // "a_id b_id".
        return ((referencingColumn + " " + referencedColumn).hashCode());
    }

}
