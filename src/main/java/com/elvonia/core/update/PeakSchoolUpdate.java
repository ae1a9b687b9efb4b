package com.elvonia.core.update;

/**
 * The PeakSchool client's update: the same step as BluefieldUpdate.
 */
public class PeakSchoolUpdate extends BluefieldUpdate {
}
