/*
 * One push event of a channel as the GUI sees it: headline, times, position, content, social
 * info and the user's read and favourite flags. fromServer builds one, with a content block per
 * block of the server's event; the server's event is kept and stored with it, so a restored event
 * has its content again. serialize writes the type tag TYPE_TAG first, which
 * ValtevoMeContentController.buildNewEmptyCoreResult reads back.
 */
package com.valtevo.me.client_modules.shared.content_aloqame;

import com.valtevo.me.client_modules.shared.ClientUserEvent;
import com.valtevo.me.client_modules.shared.CoreLog;
import com.valtevo.me.client_modules.shared.DefaultOptions;
import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.me.client_modules.shared.StringProvider;
import com.valtevo.me.client_modules.shared.content_core.CoreResult;
import com.valtevo.me.client_modules.shared.content_core.CoreSerialisor;
import com.valtevo.me.client_modules.shared.gui.content.IAction;
import com.valtevo.me.client_modules.shared.gui.content.IContentBlock;
import com.valtevo.me.client_modules.shared.gui.content.IPushEvent;
import com.valtevo.me.client_modules.shared.gui.content.ITextContentBlock;
import com.valtevo.me.client_modules.shared.gui.social.ISocialInfo;
import com.valtevo.me.client_modules.shared.social.SocialInfo;
import com.valtevo.me.shared.events.AContentSnippet;
import com.valtevo.me.shared.events.EMailAction;
import com.valtevo.me.shared.events.TextContentSnippet;
import com.valtevo.me.shared.events.WebAction;
import com.valtevo.trax.shared.coordref.WGS84;
import com.valtevo.trax.shared.io.Util;
import com.valtevo.trax.shared.json.JSONArray;
import com.valtevo.trax.shared.json.JSONException;
import com.valtevo.trax.shared.json.JSONObject;
import com.valtevo.trax.shared.shape.Coord;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Built either by fromServer from the server's JSON, or blank by the controller and then filled by
 * deserialize; in both cases the content blocks and snippet are derived from serverJson by
 * buildContent rather than stored themselves.
 */
public class PushEvent extends CoreResult implements IPushEvent, ClientUserEvent {

    /**
     * serialize writes this first, before the base fields; deserialize does not read it, since it
     * is consumed before the empty event is chosen, and buildNewEmptyCoreResult accepts no other
     * value.
     */
    public static final short TYPE_TAG = 1;

    private String headline;
    private long receptionDate;
    private Coord mapPosition;
    private boolean persistent;
    private String timeZone;
    /**
     * These defaults mean an event made on the client, or restored without server JSON, still has
     * an empty snippet, an empty content array and a social info object, never null.
     */
    private AContentSnippet contentSnippet = new TextContentSnippet("");
    private IContentBlock[] content = new IContentBlock[0];
    private ISocialInfo socialInfo = new SocialInfo();
    /** the event as the server sent it, null for one made on the client; content and snippet come from it */
    private String serverJson;
    private String customServicePic;
    private boolean read;
    private boolean favorite;
    private long timeToRemoveFromFavList;

    /**
     * Leaves snippet, content and social info at their defaults; fromServer and deserialize fill
     * in the rest afterwards.
     */
    public PushEvent(String id, long subscriptionId, String headline, long receptionDate, Coord mapPosition) {
        super(id, subscriptionId);
        this.headline = headline;
        this.receptionDate = receptionDate;
        this.mapPosition = mapPosition;
    }

    /** a copy of the given event, as a channel keeps it */
    public PushEvent(PushEvent other) {
        // Copies field by field, so the content array, snippet and social info object are shared
        // by reference with the source event rather than duplicated.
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
        serverJson = other.serverJson;
    }

    /** an event as the tracking server sends it (stubs/server/PROTOCOL.md, E11) */
    public static PushEvent fromServer(JSONObject json) throws JSONException {
        // id, subscription and created are required, and a missing one throws JSONException out of
        // fromServer. headline defaults to the empty string, and the position is set only when
        // both lat and lon are present, otherwise it is null.
        PushEvent e = new PushEvent(json.getString("id"), json.getLong("subscription"), json.optString("headline", ""),
                json.getLong("created"), json.has("lat") && json.has("lon")
                        ? new Coord(json.getDouble("lat"), json.getDouble("lon")) : null);
        e.timeZone = json.optString("timeZone", null);
        e.customServicePic = json.optString("pic", null);
        // Kept as text so serialize can write it and deserialize can rebuild the same blocks from
        // it.
        e.serverJson = json.toString();
        // Runs after the constructor, so blocks that read fields (type 10 falls back to the
        // headline, type 6 takes the map position) see them already set.
        e.buildContent(json);
        return e;
    }

    /** the content blocks and the snippet (the server's, else the first text) */
    private void buildContent(JSONObject json) throws JSONException {
        // A Vector, because the final count is only known once unknown block types have been
        // dropped.
        Vector blocks = new Vector();
        String firstText = null;
        JSONArray array = json.has("blocks") ? json.getJSONArray("blocks") : null;
        // A missing blocks key leaves array null, the loop condition stops at once, and the event
        // gets an empty content array.
        for (int i = 0; array != null && i < array.length(); i++) {
            IContentBlock block = buildBlock(array.getJSONObject(i), i);
            // buildBlock returns null for an unknown type, so that block is dropped, while the
            // index passed to later blocks stays their position in the server's array.
            if (block == null) continue;
            // Only the first ITextContentBlock counts: if it reads "Open late" and there is no
            // snippet key, the snippet becomes "Open late"; with no such block at all it is the
            // empty string.
            if (firstText == null && block instanceof ITextContentBlock) firstText = ((ITextContentBlock) block).getText();
            blocks.addElement(block);
        }
        IContentBlock[] built = new IContentBlock[blocks.size()];
        blocks.copyInto(built);
        content = built;
        contentSnippet = new TextContentSnippet(json.optString("snippet", firstText == null ? "" : firstText));
    }

    /**
     * index is the block's position in the server's blocks array and is handed on to the actions
     * built from it.
     */
    private IContentBlock buildBlock(JSONObject b, int index) throws JSONException {
        String label = b.optString("label", null);
        IAction action = null;
        // An action is parsed for any block that carries one, but only types 2, 3 and 5 pass it
        // on. Inside it, type and url are required and label is optional.
        if (b.has("action")) {
            JSONObject a = b.getJSONObject("action");
            action = new GuiUrlAction(this, new WebAction((byte) a.getInt("type"), a.optString("label", null), a.getString("url")), index);
        }
        // A block without a type key throws JSONException, which aborts building the whole event.
        switch (b.getInt("type")) {
        case 1:
            return new ReviewContentBlock(label, (float) b.getDouble("rating"), b.getInt("count"));
        case 2:
        case 3:
            // Types 2 and 3 share one class and keep their own type. pictures stays null when the
            // key is absent.
            return new TextContentBlock((byte) b.getInt("type"), label, action, b.optString("text", ""), strings(b, "pictures"));
        case 4:
            return new GuiCommentContentBlock(this);
        case 5:
            return new CallContentBlock(label, action);
        case 6:
            // An address is made only when the block has an address or city key, so zip and
            // country alone give a block with a null address. The address takes the event's map
            // position, which may be null.
            return new AddressContentBlock(this, label, b.has("address") || b.has("city")
                    ? new EventAddress(b.optString("address", null), b.optString("zip", null), b.optString("city", null),
                            b.optString("country", null), mapPosition) : null);
        case 7:
            // The share action's URL is required here. It is wrapped in a WebAction of type 0
            // carrying the block's label.
            return new GuiShareContentBlock(new EMailAction(label),
                    GuiShareAction.createUrlActionFromWebAction(this, new WebAction((byte) 0, label, b.getString("url")), index));
        case 8:
            // The block keeps a reference to this event's social info object, the one fromServer
            // leaves at its default.
            return new GuiCheckinContentBlock(socialInfo, this);
        case 9:
            // Missing ranges or dates give zero-length arrays, so EventContentBlock.hasTimingInfo
            // needs no null check. Each range is the first two longs of its inner array, e.g.
            // [[1000,2000,3000]] gives {{1000,2000}}. An inner array shorter than two throws.
            JSONArray r = b.has("ranges") ? b.getJSONArray("ranges") : null;
            long[][] ranges = new long[r == null ? 0 : r.length()][];
            for (int i = 0; i < ranges.length; i++) {
                ranges[i] = new long[] {r.getJSONArray(i).getLong(0), r.getJSONArray(i).getLong(1)};
            }
            JSONArray d = b.has("dates") ? b.getJSONArray("dates") : null;
            long[] dates = new long[d == null ? 0 : d.length()];
            for (int i = 0; i < dates.length; i++) {
                dates[i] = d.getLong(i);
            }
            return new EventContentBlock(this, label, ranges, dates);
        case 10:
            // Falls back to the event's headline when the block has no title.
            return new GuiTitleContentBlock(b.optString("title", headline));
        default:
            // Unknown types are logged with the event id and skipped rather than failing the
            // event.
            CoreLog.w("[PushEvent] " + id + ": unknown block type " + b.getInt("type"));
            return null;
        }
    }

    /**
     * Returns null, not an empty array, when the key is absent. Every element must be a string, or
     * JSONException is thrown.
     */
    private static String[] strings(JSONObject json, String key) throws JSONException {
        if (!json.has(key)) return null;
        JSONArray array = json.getJSONArray(key);
        String[] result = new String[array.length()];
        for (int i = 0; i < result.length; i++) {
            result[i] = array.getString(i);
        }
        return result;
    }

    public String getId() {
        // Delegates to the base class's id, so both accessors always agree.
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
        // The plugin's latest known position of the device; null until one is known.
        Coord here = PushPluginController.instance().getLatestPosition();
        if (here == null || mapPosition == null) return -1;
        return (float) WGS84.getInstance().getDistanceFast(here, mapPosition);
    }

    public boolean showDistanceLine() {
        // True exactly when both positions are known, since getCurrentDistance returns -1
        // otherwise.
        return getCurrentDistance() >= 0;
    }

    /** e.g. "within 300 m", "within 1.5 km", "within 200 yd", "within 2.1 mi"; null without a distance */
    public String getDistanceText() {
        float d = getCurrentDistance();
        if (d < 0) return null;
        String within = StringProvider.instance().getString((short) 12);
        if (DefaultOptions.USE_METRIC_SYSTEM) {
            // Below 1000 m it shows whole metres, from there tenths of a kilometre: 1534 m gives
            // round(15.34) = 15, and 15 / 10.0 = 1.5.
            if (d < 1000) return within + " " + Math.round(d) + " " + StringProvider.instance().getString((short) 7);
            return within + " " + Math.round(d / 100) / 10.0 + " " + StringProvider.instance().getString((short) 8);
        }
        // 0.9144 m to the yard. Below 1760 yards (one mile) it shows whole yards, else tenths of a
        // mile: 3380 m is about 3696 yards, 3696 / 176 rounds to 21, giving 2.1.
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
        // Everything after the tag must be read back by deserialize in exactly this order.
        Util.writeShort(out, TYPE_TAG);
        super.serialize(s);
        Util.writeShortLenString(out, headline);
        Util.writeLong(out, receptionDate);
        // A presence flag comes before the optional coordinates, so a null position takes a single
        // byte.
        out.writeBoolean(mapPosition != null);
        if (mapPosition != null) {
            out.writeDouble(mapPosition.getLat());
            out.writeDouble(mapPosition.getLon());
        }
        out.writeBoolean(persistent);
        out.writeBoolean(read);
        Util.writeShortLenString(out, timeZone);
        Util.writeShortLenString(out, customServicePic);
        // The server JSON follows as a flag, then its length in UTF-8 bytes (not characters), then
        // the bytes.
        out.writeBoolean(serverJson != null);
        if (serverJson != null) {
            byte[] json = serverJson.getBytes("UTF-8");
            out.writeInt(json.length);
            out.write(json);
        }
    }

    public void deserialize(CoreSerialisor s) throws IOException {
        DataInputStream in = s.getIn();
        // Starts at the base fields, because the leading type tag was already consumed when the
        // empty event was chosen.
        super.deserialize(s);
        headline = Util.readShortLenString(in);
        receptionDate = Util.readLong(in);
        // Java evaluates constructor arguments left to right, so lat is read before lon, matching
        // the order serialize wrote them.
        mapPosition = in.readBoolean() ? new Coord(in.readDouble(), in.readDouble()) : null;
        persistent = in.readBoolean();
        read = in.readBoolean();
        timeZone = Util.readShortLenString(in);
        customServicePic = Util.readShortLenString(in);
        if (in.readBoolean()) {
            // Reads the byte length written by serialize, then exactly that many bytes; readFully
            // throws if the stream ends early.
            byte[] json = new byte[in.readInt()];
            in.readFully(json);
            serverJson = new String(json, "UTF-8");
            try {
                // Content and snippet are rebuilt from the stored JSON. Without stored JSON they
                // keep their defaults.
                buildContent(new JSONObject(serverJson));
            } catch (JSONException e) {
                // Stored JSON that no longer builds into blocks fails the restore of this event
                // with an IOException.
                throw new IOException("bad stored event: " + e.getMessage());
            }
        }
    }

    public String toString() {
        return "PushEvent " + getID() + " (" + headline + ")";
    }
}
