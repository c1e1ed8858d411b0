/*
 * Captures an mParticle attribution result (parameters, service provider id, link) together with a
 * deferred flag, and carries it between components as a Parcelable. The parcel constructor reads
 * fields in exactly the order writeToParcel writes them: a presence byte, then the parameters as
 * JSON text, the provider id, the link and the deferred byte. Changing one side without the other
 * misreads every later field.
 */
package via.rider.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;

import com.mparticle.AttributionResult;

import org.json.JSONException;
import org.json.JSONObject;

public class MParticleDeeplink implements Parcelable {

    private JSONObject parameters;
    private int serviceProviderId;
    private String link;
    private boolean deferred;

    /**
     * With a null result, parameters and link stay null and the provider id stays 0; only deferred
     * is set.
     */
    public MParticleDeeplink(@Nullable AttributionResult res, boolean deferred) {
        if (res != null) {
            this.parameters = res.getParameters();
            this.serviceProviderId = res.getServiceProviderId();
            this.link = res.getLink();
        }
        this.deferred = deferred;
    }

    public JSONObject getParameters() {
        return parameters;
    }

    public int getServiceProviderId() {
        return serviceProviderId;
    }

    public boolean isDeferred() {
        return deferred;
    }

    protected MParticleDeeplink(Parcel in) {
        try {
            if (in.readByte() == 0x00) {
                parameters = null;
            } else {
                parameters = new JSONObject(in.readString());
            }
            serviceProviderId = in.readInt();
            link = in.readString();
            deferred = in.readByte() != 0x00;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        if (parameters == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeString(parameters.toString());
        }
        dest.writeInt(serviceProviderId);
        dest.writeString(link);
        dest.writeByte((byte) (deferred ? 0x01 : 0x00));
    }

    @SuppressWarnings("unused")
    public static final Parcelable.Creator<MParticleDeeplink> CREATOR = new Parcelable.Creator<MParticleDeeplink>() {
        @Override
        public MParticleDeeplink createFromParcel(Parcel in) {
            return new MParticleDeeplink(in);
        }

        @Override
        public MParticleDeeplink[] newArray(int size) {
            return new MParticleDeeplink[size];
        }
    };
}
