/*
 * Plain holder for six login result strings: redirect address, session ID, hash, username, and the
 * optional certificate common name and ID number. It has no logic; each field is reached only
 * through its getter and setter.
 */
package cn.org.bjca.nag.model.login;

public class Data {

    /**
     * 重定向地址
     */
    private String RedirectURL;
    /**
     * 会话ID
     */
    private String SID;
    /**
     * 响应验证值
     */
    private String Hash;

    /**
     * 客户端用户名称
     */
    private String Username;

    /**
     * 用户证书中的CommonName（可选字段）
     */
    private String CommonName;

    /**
     * 证书中的身份证号（可选字段）
     */
    private String IDCard;

    public String getRedirectURL() {
        return RedirectURL;
    }

    public void setRedirectURL(String redirectURL) {
        RedirectURL = redirectURL;
    }

    public String getSID() {
        return SID;
    }

    /**
     * The parameter has the same name as the field, so the assignment needs this; setters whose
     * parameter differs in case assign directly.
     */
    public void setSID(String SID) {
        this.SID = SID;
    }

    public String getHash() {
        return Hash;
    }

    public void setHash(String hash) {
        Hash = hash;
    }

    public String getUsername() {
        return Username;
    }

    public void setUsername(String username) {
        Username = username;
    }

    public String getCommonName() {
        return CommonName;
    }

    public void setCommonName(String commonName) {
        CommonName = commonName;
    }

    public String getIDCard() {
        return IDCard;
    }

    public void setIDCard(String IDCard) {
        this.IDCard = IDCard;
    }
}
