/*
 * A Panel that cannot hold sub-panels: addSubPanel and removeSubPanel only raise a debug assertion
 * and change nothing.
 */
package com.eltevia.navigation;

import android.view.ViewGroup;

import com.eltevia.util.CommonUtils;

public abstract class ContainerPanel extends Panel {

    public ContainerPanel(ViewGroup hostView) {
        super(hostView);
    }

    @Override
    public void removeSubPanel(Panel panel) {
        CommonUtils.assertDebug("Can't removeSubPanel in ContainerPanel.");
    }

    @Override
    public void addSubPanel(Panel subPanel, ViewGroup panelBody) {
        CommonUtils.assertDebug("Can't addSubPanel to ContainerPanel.");
    }
}
