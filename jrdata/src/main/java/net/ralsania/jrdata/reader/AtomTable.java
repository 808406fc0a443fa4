package net.ralsania.jrdata.reader;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Stores symbols (strings) and returns a reference
 */

final class AtomTable {
    
    private final List<String> entries;
    
    AtomTable() {
        entries = new ArrayList<>();
    }
    
    
    /**
     * Add a new entry. Reference id is entries.size()
     * 
     * @param key Entry to add
     * @return Returns reference id
     */
    
    int add(String key) {
        entries.add(key);
        return entries.size();
    }
    
    
    /**
     * Reverse lookup of a name
     * 
     * @param index Reference id
     * @return Entry associated with reference id, null not found
     */
    
    @Nullable String lookup(int index) {
        if (index > 0 && index <= entries.size()) {
            return entries.get(index - 1);
        }

        return null;
    }
    
    
    /**
     * Get number of entries
     * 
     * @return Size
     */
    
    int size() {
        return entries.size();
    }
    
}
