/*
 * One push event of a channel as the GUI sees it: headline, times, position, content, social
 * info and the user's read and favourite flags. serialize writes the type tag TYPE_TAG first,
 * which ValtevoMeContentController.buildNewEmptyCoreResult reads back.
 */
package com.valtevo.me.client_modules.shared.content_aloqame;

import com.valtevo.me.client_modules.shared.ClientUserEvent;
import com.valtevo.me.client_modules.shared.DefaultOptions;
import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.me.client_modules.shared.StringProvider;
import com.valtevo.me.client_modules.shared.content_core.CoreResult;
import com.valtevo.me.client_modules.shared.content_core.CoreSerialisor;
import com.valtevo.me.client_modules.shared.gui.content.IContentBlock;
import com.valtevo.me.client_modules.shared.gui.content.IPushEvent;
import com.valtevo.me.client_modules.shared.gui.social.ISocialInfo;
import com.valtevo.me.client_modules.shared.social.SocialInfo;
import com.valtevo.me.shared.events.AContentSnippet;
import com.valtevo.trax.shared.coordref.WGS84;
import com.valtevo.trax.shared.io.Util;
import com.valtevo.trax.shared.shape.Coord;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class PushEvent extends CoreResult implements IPushEvent, ClientUserEvent {

    public static final short TYPE_TAG = 1;

    private String headline;
    private long receptionDate;
    private Coord mapPosition;
    private boolean persistent;
    private String timeZone;
    private AContentSnippet contentSnippet;
    private IContentBlock[] content = new IContentBlock[0];
    private ISocialInfo socialInfo = new SocialInfo();
    private String customServicePic;
    private boolean read;
    private boolean favorite;
    private long timeToRemoveFromFavList;

    public PushEvent(String id, long subscriptionId, String headline, long receptionDate, Coord mapPosition) {
        super(id, subscriptionId);
        this.headline = headline;
        this.receptionDate = receptionDate;
        this.mapPosition = mapPosition;
    }

    /** a copy of the given event, as a channel keeps it */
    public PushEvent(PushEvent other) {
        super(other.id, other.subscriptionId);
        headline = other.headline;
        receptionDate = other.receptionDate;
        mapPosition = other.mapPosition;
        persistent = other.persistent;
        timeZone = other.timeZone;
        contentSnippet = other.contentSnippet;
        content = other.content;
        socialInfo = other.socialInfo;
        customServicePic = other.customServicePic;
        read = other.read;
        favorite = other.favorite;
        timeToRemoveFromFavList = other.timeToRemoveFromFavList;
    }

    public String getId() {
        return getID();
    }

    public String getHeadline() {
        return headline;
    }

    public long getReceptionDate() {
        return receptionDate;
    }

    public AContentSnippet getContentSnippet() {
        return contentSnippet;
    }

    public IContentBlock[] getContent() {
        return content;
    }

    public Coord getMapPosition() {
        return mapPosition;
    }

    /** metres from the latest position to the event, -1 if either is unknown */
    public float getCurrentDistance() {
        Coord here = PushPluginController.instance().getLatestPosition();
        if (here == null || mapPosition == null) return -1;
        return (float) WGS84.getInstance().getDistanceFast(here, mapPosition);
    }

    public boolean showDistanceLine() {
        return getCurrentDistance() >= 0;
    }

    /** e.g. "within 300 m", "within 1.5 km", "within 200 yd", "within 2.1 mi"; null without a distance */
    public String getDistanceText() {
        float d = getCurrentDistance();
        if (d < 0) return null;
        String within = StringProvider.instance().getString((short) 12);
        if (DefaultOptions.USE_METRIC_SYSTEM) {
            if (d < 1000) return within + " " + Math.round(d) + " " + StringProvider.instance().getString((short) 7);
            return within + " " + Math.round(d / 100) / 10.0 + " " + StringProvider.instance().getString((short) 8);
        }
        double yards = d / 0.9144;
        if (yards < 1760) return within + " " + Math.round(yards) + " " + StringProvider.instance().getString((short) 10);
        return within + " " + Math.round(yards / 176) / 10.0 + " " + StringProvider.instance().getString((short) 11);
    }

    public String getCustomServicePic() {
        return customServicePic;
    }

    public void setCustomServicePic(String customServicePic) {
        this.customServicePic = customServicePic;
    }

    public boolean isPersistent() {
        return persistent;
    }

    public boolean getRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setIsFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public long getTimeToRemoveFromFavList() {
        return timeToRemoveFromFavList;
    }

    public void setTimeToRemoveFromFavList(long time) {
        timeToRemoveFromFavList = time;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public ISocialInfo getSocialInfo() {
        return socialInfo;
    }

    public void serialize(CoreSerialisor s) throws IOException {
        DataOutputStream out = s.getOut();
        Util.writeShort(out, TYPE_TAG);
        super.serialize(s);
        Util.writeShortLenString(out, headline);
        Util.writeLong(out, receptionDate);
        out.writeBoolean(mapPosition != null);
        if (mapPosition != null) {
            out.writeDouble(mapPosition.getLat());
            out.writeDouble(mapPosition.getLon());
        }
        out.writeBoolean(persistent);
        out.writeBoolean(read);
        Util.writeShortLenString(out, timeZone);
        Util.writeShortLenString(out, customServicePic);
    }

    public void deserialize(CoreSerialisor s) throws IOException {
        DataInputStream in = s.getIn();
        super.deserialize(s);
        headline = Util.readShortLenString(in);
        receptionDate = Util.readLong(in);
        mapPosition = in.readBoolean() ? new Coord(in.readDouble(), in.readDouble()) : null;
        persistent = in.readBoolean();
        read = in.readBoolean();
        timeZone = Util.readShortLenString(in);
        customServicePic = Util.readShortLenString(in);
    }

    public String toString() {
        return "PushEvent " + getID() + " (" + headline + ")";
    }
}
