package net.torrevex.partner.ap.search;

import java.io.Reader;

/**
 * Reads comma-separated lines (opencsv 2.3's reader).
 */
public class CSVReader extends au.com.bytecode.opencsv.CSVReader {

    public CSVReader(Reader reader) {
        super(reader);
    }
}
