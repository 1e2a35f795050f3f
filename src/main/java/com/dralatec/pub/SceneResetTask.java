/*
 * Runnable that calls GameScreen.loadNext, then GameScreen.stopLoadThread, in that order.
 */
package com.dralatec.pub;

import game.GameScreen;

public final class SceneResetTask
		implements Runnable
{

			public final void run()
			{
						GameScreen.loadNext();
						GameScreen.stopLoadThread();
			}

			public SceneResetTask()
			{
			}
}
