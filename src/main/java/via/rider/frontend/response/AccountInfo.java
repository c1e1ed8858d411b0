/*
 * Carries the account payload returned to the client: Jackson builds it through the annotated
 * constructor, matching each JSON key to a parameter, and serializes it back through the getters
 * that carry the same keys. The uuid goes to BaseResponse, which owns it and its getter. Every
 * field is final and set only in the constructor, so an instance never changes after parsing. An
 * absent key simply leaves the matching field null.
 */
package via.rider.frontend.response;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import via.rider.frontend.email.AppCommands;
import via.rider.frontend.account.AccountSession;
import via.rider.frontend.dto.Announcement;
import via.rider.frontend.account2.RiderAccount;

public class AccountInfo extends BaseResponse
{
    private final RiderAccount riderAccount;
    /**
     * Filled from the "my_identity" key, not a key named after the field; IdentityChanged carries
     * the same AccountSession type under "new_identity".
     */
    private final AccountSession whoAmI;
    private final String message;
    /**
     * Two distinct keys, "wav_message" and "message_for_wav", feed this field and mMessageForWav;
     * they are never merged, so a change to one leaves the other untouched.
     */
    private final String wavMessage;
    private final AppCommands appRelatedCommands;
    private final String mMessageForWav;
    private final String mWebLink;
    private final String mAppLink;
    /**
     * Read from the plain "announcement" key, so the JSON carries no hint of the field's narrower
     * name.
     */
    private final Announcement emailVerificationAnnouncement;

    @JsonCreator
    public AccountInfo(@JsonProperty("uuid") String uuid,
                       @JsonProperty("account") RiderAccount riderAccount,
                       @JsonProperty("my_identity") AccountSession whoAmI,
                       @JsonProperty("message") String message,
                       @JsonProperty("wav_message") String wavMessage,
                       @JsonProperty("app_commands") AppCommands appRelatedCommands,
                       @JsonProperty("message_for_wav") String messageForWav,
                       @JsonProperty("wav_web_link") String webLink,
                       @JsonProperty("wav_app_link") String appLink,
                       @JsonProperty("announcement") Announcement emailVerificationAnnouncement)
    {
        super(uuid);
        this.riderAccount = riderAccount;
        this.whoAmI = whoAmI;
        this.message = message;
        this.wavMessage = wavMessage;
        this.appRelatedCommands = appRelatedCommands;
        this.mMessageForWav = messageForWav;
        this.mWebLink = webLink;
        this.mAppLink = appLink;
        this.emailVerificationAnnouncement = emailVerificationAnnouncement;

    }

    @JsonProperty("account") public RiderAccount getRiderAccount() { return this.riderAccount; }

    @JsonProperty("my_identity") public AccountSession getWhoAmI() { return this.whoAmI; }

    @JsonProperty("message") public String getMessage() { return this.message; }

    @JsonProperty("wav_message") public String getWavMessage() { return this.wavMessage; }

    @JsonProperty("message_for_wav") public String getMessageForWav() { return this.mMessageForWav; }

    @JsonProperty("wav_web_link") public String getWebLink() { return this.mWebLink; }

    @JsonProperty("wav_app_link") public String getAppLink() { return this.mAppLink; }

    @JsonProperty("app_commands") public AppCommands getAppRelatedCommands() { return this.appRelatedCommands; }

    @JsonProperty("announcement") public Announcement getEmailVerificationAnnouncement() {return this.emailVerificationAnnouncement;}

}
