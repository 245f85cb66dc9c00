/*
 * Final class implementing RecorderConfig that adds no members of its own.
 */
package app.util;

import config.RecorderConfig;

public final class ConfigStub implements RecorderConfig {
}
