/*
 * Holds the names of the test resources root and the test assets folder; the root path is the root
 * name with a leading slash.
 */
package com.talrotra.lib.utils;

public final class TestConstants {
    
    
    public static final String TEST_RESOURCES_ROOT = "/talrotra";
    public static final String TEST_RESOURCES_ROOT_NAME = "talrotra";
    public static final String TEST_ASSETS_FOLDER_NAME = "test_content";
    
    
    
    private TestConstants() {
        super();
    }
    
    
    
}
