package com.lorrovia.live;

/**
 * The in-app player under the name that player index 2 starts; it plays as TVPlayActivity does.
 */
public class VideoPlayActivity extends TVPlayActivity {
}
