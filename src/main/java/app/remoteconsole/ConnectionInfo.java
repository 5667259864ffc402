/*
 * Holds details of one connection as public fields filled by package-level setters, each of which
 * builds a new inner record: device info, registration, session, release, credentials and version.
 * The constructor sets the basic kind, date, length and count. The inner classes are non-static,
 * so each record belongs to the ConnectionInfo instance whose setter created it. Raw kind and
 * device codes are normalised on the way in, so an unknown value becomes -1 or 0 instead of being
 * stored as given.
 */
package app.remoteconsole;

import java.util.Date;

public class ConnectionInfo
{
    public Date date;
    public long timestamp;
    public long length;
    public int count;
    public Version version;

    public static final int TYPE_1 = 1;
    public static final int TYPE_2 = 2;
    public static final int TYPE_3 = 3;
    public static final int TYPE_4 = 4;
    public static final int TYPE_5 = 5;
    public static final int TYPE_6 = 6;
    public static final int TYPE_7 = 7;
    public static final int TYPE_8 = 8;
    public static final int TYPE_9 = 9;
    public static final int TYPE_10 = 10;
    public static final int TYPE_11 = 11;
    public static final int TYPE_12 = 12;
    public static final int DEVICE_CODE_1 = 1;
    public static final int DEVICE_CODE_2 = 2;
    public static final int DEVICE_CODE_3 = 3;
    public static final int DEVICE_CODE_4 = 4;

    /**
     * Passes 1 to 12 through unchanged and maps every other value to -1; for example 7 stays 7 and
     * 13 becomes -1.
     */
    private int mapKind(int kind)
    {
        switch (kind)
        {
            case TYPE_1:
                return TYPE_1;
            case TYPE_2:
                return TYPE_2;
            case TYPE_3:
                return TYPE_3;
            case TYPE_4:
                return TYPE_4;
            case TYPE_5:
                return TYPE_5;
            case TYPE_6:
                return TYPE_6;
            case TYPE_7:
                return TYPE_7;
            case TYPE_8:
                return TYPE_8;
            case TYPE_9:
                return TYPE_9;
            case TYPE_10:
                return TYPE_10;
            case TYPE_11:
                return TYPE_11;
            case TYPE_12:
                return TYPE_12;
        }
        return -1;
    }

    public int kind;

    public DeviceInfo info;
    public Registration registration;
    public Session session;
    public Release release;
    public Credentials credentials;

    /**
     * Only kind is normalised. The date is stored as the given reference, and version and the
     * other records stay null until their setters run.
     */
    public ConnectionInfo(int kind, Date date, long length, int count)
    {
        this.kind = mapKind(kind);
        this.date = date;
        this.length = length;
        this.count = count;
    }

    /**
     * Each setInfo variant replaces any earlier info record.
     */
    void setInfo(int kind, int length)
    {
        info = new DeviceInfo(kind, length);
    }

    void setInfoExtended(int kind, int kvmNr, int extKvmPortCount, int activePorts, int length)
    {
        info = new DeviceInfo(kind, kvmNr, extKvmPortCount, activePorts, length);
    }

    /**
     * Mode 0, 1 and 2 become the labels Normal, Hard and Fast; any other mode becomes "Unknown".
     */
    void setInfoWithMode(int kind, int mode)
    {
        String label = "Unknown";
        switch(mode)
        {
            case 0:
                label = "Normal";
                break;
            case 1:
                label = "Hard";
                break;
            case 2:
                label = "Fast";
                break;
            default:
                label = "Unknown";
                break;
        }
        info = new DeviceInfo(kind, label);
    }

    void setRegistration(boolean enabled, String server, String id, Date expiry)
    {
        registration = new Registration(enabled, server, id, expiry);
    }

    void setSession(long sessionId, boolean active, Date startTime)
    {
        session = new Session(sessionId, active, startTime);
    }
    void setRelease(String name, String channel, Date date)
    {
        release = new Release(name, channel, date);
    }
    void setCredentials(String name, String passwd)
    {
        credentials = new Credentials(name, passwd);
    }
    void setTimestamp(long time)
    {
        timestamp = time;
    }
    void setVersion(int major, int minor, int build)
    {
        version = new Version(major, minor, build);
    }



    /**
     * Plain value records with public fields; their constructors are package-private, so only this
     * package can create them.
     */
    public class Version
    {
        public int major;
        public int minor;
        public int build;

        Version(int major, int minor, int build)
        {
            this.major = major;
            this.minor = minor;
            this.build = build;
        }
    }

    public class Release
    {
        public String name;
        public String channel;
        public Date date;

        Release(String name, String channel, Date date)
        {
            this.name = name;
            this.channel = channel;
            this.date = date;
        }
    }

    public class Credentials
    {
        public String user;
        public String password;

        Credentials(String user, String password)
        {
            this.user = user;
            this.password = password;
        }
    }

    public class Session
    {
        public long sessionId;
        public boolean active;
        public Date startTime;

        Session(long sessionId, boolean active, Date startTime)
        {
            this.active = active;
            this.sessionId = sessionId;
            this.startTime = startTime;
        }
    }

    public class Registration
    {
        public boolean enabled;
        public String host;
        public String token;
        public Date expiry;

        Registration(boolean enabled, String host, String token, Date expiry)
        {
            this.enabled = enabled;
            this.host = host;
            this.token = token;
            this.expiry = expiry;
        }
    }

    /**
     * Device record filled by one of three constructors, depending on which setter is used; fields
     * a constructor does not set keep their default 0 or null.
     */
    public class DeviceInfo
    {
        /**
         * Only four raw codes are recognised, each mapped to a small value (for example 5 becomes
         * 1); every other code becomes 0.
         */
        int mapCode(int code)
        {
            switch (code)
            {
                case 4:
                    return 4;
                case 5:
                    return 1;
                case 0x86:
                    return 3;
                case 0x93:
                    return 2;
            }
            return 0;
        }

        public int kindCode;
        public int kvmNr;
        public int activePorts;
        public int connectedPorts;
        public int depth;
        public int refresh;
        public int length;

        public String label;

        /**
         * Used by setInfoExtended; the external KVM's port count goes to connectedPorts, depth and
         * refresh stay 0, and the code is normalised through mapCode.
         */
        DeviceInfo(int kindCode, int kvmNr, int extKvmPortCount, int activePorts, int length)
        {
            this.kindCode = mapCode(kindCode);
            this.kvmNr = kvmNr;
            this.connectedPorts = extKvmPortCount;
            this.activePorts = activePorts;
            this.length = length;
        }

        DeviceInfo(int kindCode, int length)
        {
            this.kindCode = mapCode(kindCode);
            this.length = length;
        }

        DeviceInfo(int kindCode, String label)
        {
            this.kindCode = mapCode(kindCode);
            this.label = label;
        }
    };
}
