/*
 * Serializable holder for an account: country and region details with names in three language
 * forms, login credentials and tokens, membership data, and links to the agreement, privacy and
 * camera guide pages. Each accessor reads or writes one field directly, with nothing derived or
 * validated.
 */
package com.galrenex.ewelinkcamera.Model;

import java.io.Serializable;

public class User implements Serializable {
    /**
     * An explicit id keeps serialized users loadable across builds; changing it makes earlier
     * serialized objects fail to deserialize.
     */
    private static final long serialVersionUID = -22834937305704886L;
    /**
     * IDevice declares a constant with the same name and a different value; qualify it with the
     * type when both are in scope.
     */
    public static final String fileName = "user.cache";
    public static final String ARGS_USER = "ArgsUser";

    private String country;
    private String prefix;

    /**
     * Three forms of one display name, each set on its own, with no fallback from one to another.
     */
    private String zhHansName;
    private String zhHantName;
    private String enName;

    private String region;
    private String account;
    private String members;
    /**
     * A boxed Long, so it can be null, unlike the int fields, which start at 0.
     */
    private Long membersExpired;
    private String password;
    private String nickname;
    private String apikey;
    private String at;
    /**
     * An int flag rather than a boolean; a new object starts at 0, and login also starts at 0.
     */
    private int pwdVisible;
    private int login; // 是否登录，0-未登录，1-已登录
    /**
     * The three link fields have accessors but do not appear in toString.
     */
    private String userAgreementUrl;
    private String privacyUrl;
    private String cameraGuideUrl;

    public String getUserAgreementUrl() {
        return userAgreementUrl;
    }

    public void setUserAgreementUrl(String userAgreementUrl) {
        this.userAgreementUrl = userAgreementUrl;
    }

    public String getPrivacyUrl() {
        return privacyUrl;
    }

    public void setPrivacyUrl(String privacyUrl) {
        this.privacyUrl = privacyUrl;
    }

    public String getCameraGuideUrl() {
        return cameraGuideUrl;
    }

    public void setCameraGuideUrl(String cameraGuideUrl) {
        this.cameraGuideUrl = cameraGuideUrl;
    }

    public int getPwdVisible() {
        return pwdVisible;
    }

    public void setPwdVisible(int pwdVisible) {
        this.pwdVisible = pwdVisible;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public void setMembers(String members) {
        this.members = members;
    }

    public void setMembersExpired(Long membersExpired) {
        this.membersExpired = membersExpired;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setApikey(String apikey) {
        this.apikey = apikey;
    }

    public void setAt(String at) {
        this.at = at;
    }

    public String getAccount() {
        return account;
    }

    public String getMembers() {
        return members;
    }

    public Long getMembersExpired() {
        return membersExpired;
    }

    public String getPassword() {
        return password;
    }

    public String getNickname() {
        return nickname;
    }

    public String getApikey() {
        return apikey;
    }

    public String getAt() {
        return at;
    }

    public int getLogin() {
        return login;
    }

    public void setLogin(int login) {
        this.login = login;
    }

    public String getCountry() {
        return country;
    }

    public String getPrefix() {
        return prefix;
    }

    public String getZhHansName() {
        return zhHansName;
    }

    public String getZhHantName() {
        return zhHantName;
    }

    public String getEnName() {
        return enName;
    }

    public String getRegion() {
        return region;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public void setZhHansName(String zhHansName) {
        this.zhHansName = zhHansName;
    }

    public void setZhHantName(String zhHantName) {
        this.zhHantName = zhHantName;
    }

    public void setEnName(String enName) {
        this.enName = enName;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    /**
     * Prints every field except the three links, in declaration order with strings in single
     * quotes; a null membersExpired prints as null.
     */
    @Override
    public String toString() {
        return "User{" +
                "country='" + country + '\'' +
                ", prefix='" + prefix + '\'' +
                ", zhHansName='" + zhHansName + '\'' +
                ", zhHantName='" + zhHantName + '\'' +
                ", enName='" + enName + '\'' +
                ", region='" + region + '\'' +
                ", account='" + account + '\'' +
                ", members='" + members + '\'' +
                ", membersExpired=" + membersExpired +
                ", password='" + password + '\'' +
                ", nickname='" + nickname + '\'' +
                ", apikey='" + apikey + '\'' +
                ", at='" + at + '\'' +
                ", pwdVisible=" + pwdVisible +
                ", login=" + login +
                '}';
    }


}
