package com.solsarix.csv;

import java.io.Reader;

/**
 * opencsv's reader, under the app's own name.
 */
public class CSVReader extends au.com.bytecode.opencsv.CSVReader {

    public CSVReader(Reader reader) {
        super(reader);
    }
}
