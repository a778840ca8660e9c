package kd.bos.instance;

/**
 * Stand-in for the business platform that loads this module: this node's identity, read from the
 * system properties clusterName, instanceId and appName.
 */
public class Instance {

    private Instance() {
    }

    public static String getClusterName() {
        return System.getProperty("clusterName");
    }

    public static String getInstanceId() {
        return System.getProperty("instanceId");
    }

    public static String getAppName() {
        return System.getProperty("appName");
    }
}
