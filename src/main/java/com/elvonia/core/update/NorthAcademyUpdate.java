package com.elvonia.core.update;

/**
 * The NorthAcademy client's update: the same step as NorthwindUpdate.
 */
public class NorthAcademyUpdate extends NorthwindUpdate {
}
