package com.elvonia.offline;

/**
 * Held by ResourceManager, which calls no member of it; file work goes through FileManager and
 * FileUtils.
 */
public class FileHelper {
}
