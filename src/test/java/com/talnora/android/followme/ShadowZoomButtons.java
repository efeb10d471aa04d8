/*
 * Replaces ZoomButtonsController's methods for Robolectric so that the controller never builds its
 * window. Every call does nothing except setZoomOutEnabled, whose flag stays in a package-visible
 * field for tests in this package to read.
 */
package com.talnora.android.followme;

import android.view.View;
import android.widget.ZoomButtonsController;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Test helper: the framework's zoom buttons can't build their window under Robolectric (their
 * controls don't inflate), so this stand-in keeps only their state; the tests press them through
 * GLMap.onZoom, as the buttons' listener.
 */
@Implements(ZoomButtonsController.class)
public class ShadowZoomButtons {
	boolean zoomOutEnabled;

	/**
	 * The empty body replaces the controller's own setup, so nothing of the owner view is kept.
	 */
	@Implementation
	protected void __constructor__(View ownerView) {
	}

	/**
	 * Zoom-in state is dropped, so tests can check only the zoom-out flag.
	 */
	@Implementation
	protected void setZoomInEnabled(boolean enabled) {
	}

	@Implementation
	protected void setZoomOutEnabled(boolean enabled) {
		zoomOutEnabled = enabled;
	}

	@Implementation
	protected void setOnZoomListener(ZoomButtonsController.OnZoomListener listener) {
	}

	@Implementation
	protected void setAutoDismissed(boolean autoDismiss) {
	}

	@Implementation
	protected void setVisible(boolean visible) {
	}
}
