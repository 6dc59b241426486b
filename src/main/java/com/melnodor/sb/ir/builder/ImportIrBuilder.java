/*
 * Builds an ImportIr from a source, an optional item and alias, and an optional prefix and suffix
 * set through fluent methods. build returns the same instance each time it is called.
 */
package com.melnodor.sb.ir.builder;

import com.melnodor.sb.ir.ImportIr;
import com.melnodor.sb.util.Location;

public class ImportIrBuilder {
    private final ImportIr importIr = new ImportIr(Location.NOWHERE);

    ImportIrBuilder(String from, String item, String alias) {
        importIr.from().set(from);
        importIr.item().set(item);
        importIr.alias().set(alias);
    }

    /**
     * Only the source is set; item and alias keep ImportIr's defaults.
     */
    ImportIrBuilder(String from) {
        importIr.from().set(from);
    }

    public ImportIrBuilder withPrefix(String prefix) {
        importIr.prefix().set(prefix);
        return this;
    }

    public ImportIrBuilder withSuffix(String suffix) {
        importIr.setSuffix(suffix);
        return this;
    }

    public ImportIr build() {
        return importIr;
    }
}
