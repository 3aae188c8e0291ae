/*
 * Pairs a sheet name with the AbstractStringTableGenerator that fills that sheet. Both are fixed
 * at construction and read back through getters.
 */
package au.com.bravitro.trademax.client.support;

import au.com.bravitro.trademax.client.support.table.export.AbstractStringTableGenerator;

/**
 * A table to export with the name of its sheet.
 */
public class StringTableGeneratorAndName {

    private final String name;
    private final AbstractStringTableGenerator generator;

    public StringTableGeneratorAndName(String name, AbstractStringTableGenerator generator) {
        this.name = name;
        this.generator = generator;
    }

    public String getName() {
        return name;
    }

    public AbstractStringTableGenerator getGenerator() {
        return generator;
    }
}
