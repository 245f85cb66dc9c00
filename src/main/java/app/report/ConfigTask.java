/*
 * Background task that fetches the named config through ReportUtils with the given TTL and returns
 * the result at priority 3.
 */
package app.report;

public class ConfigTask extends BaseTask<ConfigResult<String>> {

    private String name;
    private long ttl;

    public ConfigTask(String name, long ttl) {
        this.name = name;
        this.ttl = ttl;
        setPriority(3);
    }

    @Override
    public String describe() {
        return "GlobalConfig";
    }

    public ConfigResult<String> loadConfig() {
        return ReportUtils.fetchConfig(name, "", ttl);
    }

    @Override
    public ConfigResult<String> execute() {
        return loadConfig();
    }

    /**
     * Equality ignores name and ttl, so any two ConfigTask instances compare equal.
     */
    @Override
    public boolean equals(Object obj) {
        return obj instanceof ConfigTask;
    }
}
