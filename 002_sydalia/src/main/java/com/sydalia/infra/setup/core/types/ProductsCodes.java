package com.sydalia.infra.setup.core.types;

import java.util.LinkedList;
import java.util.List;

/**
 * A list of product codes, in the order they were added.
 */
public class ProductsCodes {

    private LinkedList<ProductCode> m_codes = new LinkedList<ProductCode>();

    /**
     * Duplicates are not rejected, so the same code may appear more than once.
     */
    public void add(ProductCode code) {
        m_codes.add(code);
    }

    public boolean contains(ProductCode code) {
        return m_codes.contains(code);
    }

    /**
     * Returns the held list itself, so changes made through it change these codes.
     */
    public List<ProductCode> getList() {
        return m_codes;
    }
}
