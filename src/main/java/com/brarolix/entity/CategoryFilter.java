package com.brarolix.entity;

/**
 * An entry of a filter category (area, term, time slot ...) as the filter dialog lists it.
 */
public interface CategoryFilter extends IFilter {
}
