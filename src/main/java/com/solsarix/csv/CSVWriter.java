package com.solsarix.csv;

import java.io.Writer;

/**
 * opencsv's writer, under the app's own name.
 */
public class CSVWriter extends au.com.bytecode.opencsv.CSVWriter {

    public CSVWriter(Writer writer) {
        super(writer);
    }
}
