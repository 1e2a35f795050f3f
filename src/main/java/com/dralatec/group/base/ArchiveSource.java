package com.dralatec.group.base;

import com.dralatec.bin.BinData;

public interface ArchiveSource {
    BinData openArchive(int archive, int index);
    
    int getArchiveOffset(int archive);
    
}
