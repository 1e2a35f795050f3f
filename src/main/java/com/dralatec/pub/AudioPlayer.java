/*
 * Wraps a media Player built from a bundled resource whose first byte tags the audio format. After
 * construction, prepare realizes and prefetches the player and applies the shared music volume.
 * playLoop or playOnce then starts it, and stop releases it.
 */
package com.dralatec.pub;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class AudioPlayer
{

			public AudioPlayer(String name)
			  throws Exception
			{
						Class ownerClass = "".getClass();
						String path = (new StringBuffer()).append("/").append(name).append(".b").toString();
						Class loaderClass = ownerClass;
						InputStream inputstream = game.GameCanvas.loadResource(loaderClass, path);
						// The first byte of the resource selects the audio format
						switch(inputstream.read())
						{
									// The bytes after the tag are the audio data; a tag outside
									// 0..3 leaves player null, so prepare returns false.
									case 0:
												player = Manager.createPlayer(inputstream, "audio/x-wav");
												return;

									case 1:
												player = Manager.createPlayer(inputstream, "audio/midi");
												return;

									case 2:
												player = Manager.createPlayer(inputstream, "audio/amr");
												return;

									case 3:
												player = Manager.createPlayer(inputstream, "audio/mpeg");
												break;
						}
			}

			public final boolean prepare()
			  throws Exception
			{
						if(player == null)
									return false;
						// Realize must come before prefetch; the volume is set only when the
						// player offers a volume control.
						player.realize();
						player.prefetch();
						VolumeControl volumecontrol;
						if((volumecontrol = (VolumeControl)player.getControl("VolumeControl")) != null)
									volumecontrol.setLevel(GameCanvas.musicVolume);
						return true;
			}

			/**
			 * Deallocating releases prefetched resources, so prepare must run again before another
			 * start.
			 */
			public final void stop()
			  throws Exception
			{
						if(player == null)
						{
						} else
						{
									player.stop();
									player.deallocate();
									return;
						}
			}

			/**
			 * Uses player directly, so prepare must have returned true first.
			 */
			public final boolean playLoop()
			  throws Exception
			{
						player.setLoopCount(10000);
						player.start();
						return true;
			}

			public final boolean playOnce()
			  throws Exception
			{
						player.setLoopCount(1);
						player.start();
						return true;
			}

			public Player player;
}
