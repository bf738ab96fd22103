package utils;

/**
 * The browser's proxy as ProxyUtils reads it: type 0 is a direct connection, 1 a manual proxy.
 */
public class BrowserProxyInfo
{
    private int type;
    private String httpHost;
    private int httpPort;

    public int getType()
    {
        return type;
    }

    public void setType(int type)
    {
        this.type = type;
    }

    public String getHttpHost()
    {
        return httpHost;
    }

    public void setHttpHost(String httpHost)
    {
        this.httpHost = httpHost;
    }

    public int getHttpPort()
    {
        return httpPort;
    }

    public void setHttpPort(int httpPort)
    {
        this.httpPort = httpPort;
    }
}
