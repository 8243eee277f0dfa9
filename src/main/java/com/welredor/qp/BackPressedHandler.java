package com.welredor.qp;

/**
 * A screen that wants the back key first; MainActivity asks the top fragment of its back stack.
 */
public interface BackPressedHandler {
    /**
     * @return true if the back press was used up, false for the default behaviour
     */
    boolean onBackPressed();
}
