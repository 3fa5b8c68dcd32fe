/*
 * Models the user-lookup JSON response. code holds the status, and the nested Result carries the
 * user's string id, username and portrait address through plain getters and setters.
 */
package cn.solrafen.application.rongim.model;

/**
 * 融云用户接口返回: {"code":200,"result":{"id":..,"username":..,"portrait":..}}
 */
public class User {

    /** 200 为成功 */
    private int code;
    private Result result;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public Result getResult() {
        return result;
    }

    public void setResult(Result result) {
        this.result = result;
    }

    /**
     * 用户信息
     */
    public static class Result {
        private String id;
        private String username;
        private String portrait;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getUsername() {
            return username;
        }

        public void setUsername(String username) {
            this.username = username;
        }

        /** 显示名, 即用户名 */
        public String getName() {
            // getName and getUsername read the same field, so whatever setUsername stored is what
            // both of them report.
            return username;
        }

        public String getPortrait() {
            return portrait;
        }

        public void setPortrait(String portrait) {
            this.portrait = portrait;
        }
    }
}
