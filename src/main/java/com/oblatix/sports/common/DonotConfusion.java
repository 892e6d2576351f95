package com.oblatix.sports.common;

/**
 * Marks classes whose members are reached by reflection (for example ObjectAnimator property
 * setters), so that they keep their names.
 */
public interface DonotConfusion {
}
