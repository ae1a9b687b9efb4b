package com.elvonia.core.update;

/**
 * The BrightMinds client's update: the same step as SunbeamUpdate.
 */
public class BrightMindsUpdate extends SunbeamUpdate {
}
