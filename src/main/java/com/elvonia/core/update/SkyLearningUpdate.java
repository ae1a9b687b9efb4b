package com.elvonia.core.update;

/**
 * The SkyLearning client's update: the same step as RiversideUpdate.
 */
public class SkyLearningUpdate extends RiversideUpdate {
}
