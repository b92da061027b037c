/*
 * Supplies VersionMigrator's upgradeVersions as a chain of steps in version order. Each block runs
 * when lastLaunchVersion sorts below its version string, then sets and saves that version. Later
 * blocks see the new version, and an interrupted run resumes after the last finished step.
 * Example: stored 1.2.4 skips the first four blocks, then runs 1.2.6, 1.3.0 and 1.3.2.
 */
package com.galmelin.instamessage.free.activity;

import com.tormerio.util.Logger;

public class VersionUpgrader extends VersionMigrator {
    @Override
    protected void upgradeVersions() {
        // String.compareTo decides each step; for example, "1.0.9" sorts below "1.1.0" at its
        // third character.
        if (lastLaunchVersion.compareTo("1.1.0") < 0) {
            updateDataTo150();
            lastLaunchVersion = "1.1.0";
            saveUpdatedVersion(lastLaunchVersion);
            Logger.log("Has updated to Version:" + lastLaunchVersion);
        }
        if (lastLaunchVersion.compareTo("1.2.0") < 0) {
            // Besides user schema 7, this step sets the upgrade-needed flag.
            upgradeUserDatabases(7);
            requireUpgrade();
            lastLaunchVersion = "1.2.0";
            saveUpdatedVersion(lastLaunchVersion);
            Logger.log("Has updated to Version:" + lastLaunchVersion);
        }
        if (lastLaunchVersion.compareTo("1.2.1") < 0) {
            upgradeUserDatabases(8);
            lastLaunchVersion = "1.2.1";
            saveUpdatedVersion(lastLaunchVersion);
            Logger.log("Has updated to Version:" + lastLaunchVersion);
        }

        if (lastLaunchVersion.compareTo("1.2.4") < 0) {
            upgradeUserDatabases(9);
            lastLaunchVersion = "1.2.4";
            saveUpdatedVersion(lastLaunchVersion);
            Logger.log("Has updated to Version:" + lastLaunchVersion);
        }

        // Persona data is cleared before the user databases move to version 10; this block saves
        // the version but logs nothing.
        if (lastLaunchVersion.compareTo("1.2.6") < 0) {
            clearPersonaData();
            upgradeUserDatabases(10);
            lastLaunchVersion = "1.2.6";
            saveUpdatedVersion(lastLaunchVersion);
        }

        if (lastLaunchVersion.compareTo("1.3.0") < 0) {
            copyBioToConfig();
            upgradePersonaDatabases(2);
            lastLaunchVersion = "1.3.0";
            saveUpdatedVersion(lastLaunchVersion);
            Logger.log("Has updated to Version:" + lastLaunchVersion);
        }

        // Removing the login keys from "config" is the whole 1.3.2 step.
        if (lastLaunchVersion.compareTo("1.3.2") < 0) {
            clearLoginState();
            lastLaunchVersion = "1.3.2";
            saveUpdatedVersion(lastLaunchVersion);
            Logger.log("Has updated to Version:" + lastLaunchVersion);
        }
    }
}
