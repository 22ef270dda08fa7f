package com.tortatix.sdk.core.cs.bean;

/**
 * What the client sends to the queue server, one JSON object a line.
 */
public final class Request {

    /**
     * Holds the nested request types only; it is never instantiated.
     */
    private Request() {
    }

    /** The answer to the server's step -100. */
    public static final class Ping {
        /**
         * There is no setter, so every Ping carries the same type.
         */
        private final String type = "ping";
    }

    /** The Payload as JSON, AES-encrypted with the server's key and in Base64. */
    public static final class AuthRequest {
        /**
         * Holds the encrypted Payload, sent once in reply to step 100.
         */
        private String data;
        private String version;

        public void setData(String data) {
            this.data = data;
        }

        public void setVersion(String version) {
            this.version = version;
        }

        /**
         * Only its encrypted JSON is sent, inside AuthRequest.data.
         */
        public static final class Payload {
            private int appId;

            public void setAppId(int appId) {
                this.appId = appId;
            }
        }
    }

    /** The player who asks for service, and about what. */
    public static final class ClientRequest {
        /**
         * Sent in reply to step 200. userId and token come from the SDK account; role, server,
         * category and description come from SessionInfo.
         */
        private int appId;
        private int channelId;
        private String userId;
        private String token;
        private String deviceInfo;
        private String roleId;
        private String serverId;
        private String category;
        private String description;

        public void setAppId(int appId) {
            this.appId = appId;
        }

        public void setChannelId(int channelId) {
            this.channelId = channelId;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public void setToken(String token) {
            this.token = token;
        }

        public void setDeviceInfo(String deviceInfo) {
            this.deviceInfo = deviceInfo;
        }

        public void setRoleId(String roleId) {
            this.roleId = roleId;
        }

        public void setServerId(String serverId) {
            this.serverId = serverId;
        }

        public void setCategory(String category) {
            this.category = category;
        }

        public void setDescription(String description) {
            this.description = description;
        }
    }
}
