package com.garnenia.sbot;

import org.junit.Test;

/**
 * Starts the app from its launcher, with the stand-in's two packages in the external files
 * folder, accepts the EULA and prints what the Index shows. Run by the README's start command.
 */
public class StartApp extends AppTest {

    @Test
    public void start() throws Exception {
        installPackages("civil", "traffic");
        LBXIndexActivity index = startIndexAcceptingEula();
        waitFor(() -> !rows(index).isEmpty());
        System.out.println("Server stand-in: " + SERVER.url());
        System.out.println("== " + index.getActionBar().getTitle());
        for (String row : rows(index)) System.out.println("  " + row);
    }
}
