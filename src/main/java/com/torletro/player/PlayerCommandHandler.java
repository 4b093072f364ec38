package com.torletro.player;

import android.util.Log;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The player's command thread: runs the commands sent to it in order, off the UI thread. Once
 * running is cleared it runs what is queued and ends.
 */
public class PlayerCommandHandler extends Thread {
    private static final String TAG = "PlayerCommandHandler";

    public volatile boolean running = true;
    private final PlayerCore mCore;
    private final LinkedBlockingQueue<PlayerCommand> mCommands = new LinkedBlockingQueue<PlayerCommand>();

    public PlayerCommandHandler(PlayerCore core) {
        super("PlayerCommandHandler");
        mCore = core;
    }

    public void sendCommand(PlayerCommand command, String[] args) {
        mCommands.add(command);
    }

    @Override
    public void run() {
        while (running || !mCommands.isEmpty()) {
            PlayerCommand command;
            try {
                command = mCommands.poll(100, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                continue;
            }
            if (command == null) {
                continue;
            }
            Log.d(TAG, "run " + command);
            switch (command) {
            case RELEASE_MEDIAPLAYER:
                mCore.releaseMediaPlayer();
                break;
            }
        }
    }
}
