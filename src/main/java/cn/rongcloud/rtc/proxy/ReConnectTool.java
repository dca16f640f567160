/*
 * Decides after a reconnect whether the server-side resource record must be rewritten, and builds
 * the status entries for it. With no prior interaction it goes straight to a plain publish. On a
 * mismatch between requested and local resources it republishes. Otherwise it returns
 * AsyncResult.create().getResult() without sending anything. Both sending paths serialise the
 * requested list with parsePublishData and write through SignalManager.syncRTCSetUserResource
 * under the same total-content key.
 */
package cn.rongcloud.rtc.proxy;

import android.text.TextUtils;

import cn.rongcloud.rtc.base.AsyncResult;
import cn.rongcloud.rtc.proxy.message.messagebeans.MediaResourceInfo;
import cn.rongcloud.rtc.signal.SignalManager;
import cn.rongcloud.rtc.utils.FinLog;
import cn.rongcloud.rtc.utils.ResourceTools;
import cn.rongcloud.rtc.webrtc.IStreamResource;

import io.rong.imlib.model.RTCStatusDate;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class ReConnectTool {
  public static final String NEED_MODIFY_RESOURCE = "need_modify_Resource";
  public static final String NEED_PUBLISH = "need_Publish";
  public static final String NEED_UNPUBLISH = "need_unPublish";
  private static final String TAG = "ReConnectTool";

  public static AsyncResult sendSourceMessage(
      String busId,
      boolean isNeverInteractive,
      List<MediaResourceInfo> srcRes,
      List<? extends IStreamResource> resources) {

    if (isNeverInteractive) {
      return sendpublishResourceMessage(busId, srcRes);
    }

    // A count mismatch alone forces a republish, for example two requested resources against three
    // local ones. The loop below can only change this from false to true.
    boolean needUnpublish = srcRes.size() != resources.size();
    outer:
    for (MediaResourceInfo s : srcRes) {
      for (IStreamResource o : resources) {
        // Pairs are matched on media type and tag. A requested resource with no matching local one
        // does not count as a mismatch on its own.
        if(o.getMediaType() != s.getType() || !TextUtils.equals(o.getTag(), s.getTag())){
          continue;
        }
        String mediaResourceUri = s.getUri();
        String localMediaResourceUri = o.getUri();
        // A null uri on either side differs from any non-null uri.
        if (!TextUtils.equals(mediaResourceUri, localMediaResourceUri)) {
          FinLog.e(TAG, "mediaResourceUri      : " + mediaResourceUri);
          FinLog.e(TAG, "localMediaResourceUri : " + localMediaResourceUri);
          needUnpublish = true;
          // One differing uri decides the outcome, so the search ends at once.
          break outer;
        }
      }
    }
    FinLog.i(TAG, "need unpublish : " + needUnpublish);
    return needUnpublish ? republish(busId, srcRes, resources) : AsyncResult.create().getResult();
  }


  /**
   * Puts each resource's JSON object into one JSON array string. A null list yields an empty
   * string, and an empty list yields "[]".
   */
  private static String parsePublishData(List<MediaResourceInfo> srcRes){
    String data = "";
    if (srcRes != null) {
      JSONArray jsonArray = new JSONArray();
      for (MediaResourceInfo s : srcRes) {
        jsonArray.put(s.getJsonObject());
      }
      data = jsonArray.toString();
    }
    return data;
  }

  public static AsyncResult sendpublishResourceMessage(
      String busId, List<MediaResourceInfo> srcRes) {
    String publish = parsePublishData(srcRes);
    FinLog.d(TAG, "sendpublishResourceMessage()-> publish : " + publish);
    // Each array has one element: the full requested content under "uris", and a publish entry
    // with no unpublish entry.
    RTCStatusDate totalContent[] = {ResourceTools.getStatusDate("uris", publish)};
    RTCStatusDate uris[] = {
      ResourceTools.getStatusDate("RCRTC:PublishResource",
              ResourceTools.getURIS(srcRes, true, "")),
    };
    return SignalManager.getInstance()
            .syncRTCSetUserResource(
                    busId, totalContent, "RCRTC:TotalContentResources", uris);
  }

  private static AsyncResult republish(String busId,
                        List<MediaResourceInfo> srcRes,
                        List<? extends IStreamResource> resources) {
    FinLog.d(TAG, "republish");
    // Local resources with an empty or null uri are skipped, so only streams that have a uri go
    // into the unpublish entry.
    List<MediaResourceInfo> mediaResourceInfos = new ArrayList<>();
    for (IStreamResource o : resources) {
      if (TextUtils.isEmpty(o.getUri())) {
        continue;
      }
      mediaResourceInfos.add(new MediaResourceInfo(o));
    }
    String totalContent = parsePublishData(srcRes);
    FinLog.d(TAG, "republish->totalContent: "+totalContent);

    RTCStatusDate totalContents[] = {
      ResourceTools.getStatusDate("uris", totalContent)
    };

    RTCStatusDate uris[] = {
      ResourceTools.getStatusDate("RCRTC:UnpublishResource",
              ResourceTools.getURIS(mediaResourceInfos, true, "")),
      ResourceTools.getStatusDate("RCRTC:PublishResource",
              ResourceTools.getURIS(srcRes, true, "")),
    };

    return SignalManager.getInstance()
            .syncRTCSetUserResource(
                busId, totalContents, "RCRTC:TotalContentResources", uris);

  }


}
