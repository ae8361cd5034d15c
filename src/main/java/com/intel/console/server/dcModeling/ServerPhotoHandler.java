/*
 * Stores and serves front and back photos shared by all servers of one device model, keyed by the
 * SHA-256 hex of the model string. setServerPhoto checks the request's model against the device's
 * actual model. It then re-encodes each uploaded image as PNG and stores it with an etag and a
 * timestamp, or stores an empty record when a side is cleared, and finally purges photos beyond
 * the configured maximum. getServerPhoto reads from the database but records absent photos in a
 * static set keyed by model hash plus side, so repeat requests for a missing photo skip the
 * database. Every access to that set holds its lock.
 */
package com.intel.console.server.dcModeling;

import com.intel.console.server.bean.dcModel.GetServerPhotoRequest;
import com.intel.console.server.bean.dcModel.SetServerPhotoRequest;
import com.intel.console.server.configuration.Configuration;
import com.intel.console.server.configuration.InternalProperty;
import com.intel.console.server.database.DatabaseAccess;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleIllegalArgumentException;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.global.CustomizedInfo;
import com.intel.console.server.infrastructure.AppLogger;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.console.server.infrastructure.resource.ConsoleResource;
import com.intel.console.server.infrastructure.ConsoleErrorCode;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;

import org.apache.commons.codec.digest.DigestUtils;

public class ServerPhotoHandler {
    /**
     * Result of a photo lookup. A null photoBytes means the stored record has no image.
     */
    public static class ServerPhotoData {
        public byte[] photoBytes;
        public Date lastModified;
        public String etag;
    }
    /**
     * A model equal to this value is handled the same as a missing one.
     */
    private static final String MODEL_UNKNOWN = "Unknown";
    /**
     * Holds keys of the form modelHash followed by "front" or "back" for photos known to be
     * absent. Keys are added on a clear or a lookup miss and removed on an upload or a lookup hit;
     * nothing else removes them.
     */
    private static final Set<String> noPhotoCache = new HashSet<>();

    public static void setServerPhoto(SetServerPhotoRequest reqData, List<InputStream> photoInputStreams) throws ConsoleStubException, ConsoleIllegalArgumentException, IOException, ConsoleDbException {
        String deviceModel = DcmStub.getEntityProperty(reqData.getId(), EntityProperty.DEVICE_MODEL);

        // When the entity property is missing, blank or "Unknown", the model is read from the
        // customized info. The default separators are tried first, then the two alternative
        // separator characters.
        if (deviceModel == null || deviceModel.isBlank() || MODEL_UNKNOWN.equals(deviceModel)) {
            String customiezedInfo = DcmStub.getEntityProperty(reqData.getId(), EntityProperty.CUSTOMIZED_INFO);

            CustomizedInfo ci = new CustomizedInfo(customiezedInfo);
            deviceModel = ci.GetValue(EntityProperty.DEVICE_MODEL.name());

            if (deviceModel == null || deviceModel.isBlank() || MODEL_UNKNOWN.equals(deviceModel)) {
                ci = new CustomizedInfo(customiezedInfo, "\u28ff", "\u2800");
                deviceModel = ci.GetValue(EntityProperty.DEVICE_MODEL.name());
            }
        }

        // The request must name exactly the resolved model. If no model could be resolved, every
        // request is rejected, so no photo can be tied to an unknown model.
        if (deviceModel == null || deviceModel.isBlank() || MODEL_UNKNOWN.equals(deviceModel) || reqData.getModel() == null || !reqData.getModel().equals(deviceModel)) {
            AppLogger.warn(String.format("Mismatch model: [%s], actual model:[%s]", reqData.getModel(), deviceModel));
            throw new ConsoleIllegalArgumentException(ConsoleResource.getMessage("ERR_SET_SERVER_PHOTO_INVALID_MODEL"), ConsoleIllegalArgumentException.ConsoleIllegalArgumentExceptionReason.ILLEGAL_VALUE, ConsoleErrorCode.ERR_SET_SERVER_PHOTO_INVALID_MODEL);
        }

        // This hash, not the model string, keys the database rows and the cache entries;
        // getServerPhoto looks photos up by the same hash.
        String modelHash = DigestUtils.sha256Hex(deviceModel);
        // Streams are taken in order: front first when a front file name is given, then back. A
        // request with only a back file therefore uses the first stream for the back.
        Iterator<InputStream> it = photoInputStreams.iterator();
        
        final String frontCacheKey = modelHash + GetServerPhotoRequest.Type.front.name();
        // A clear takes priority over an upload for the same side. The record is kept with null
        // bytes and the etag of an empty array, and the key is added so later reads return null
        // without a query.
        if (reqData.isFrontCleared()) {
            synchronized (noPhotoCache) {
                DatabaseAccess.getInstance().setServerPhoto(deviceModel, modelHash, GetServerPhotoRequest.Type.front, getEtag(new byte[0]), new Date(), null);
                noPhotoCache.add(frontCacheKey);
            }
        }
        else if (reqData.getFrontFileName() != null && it.hasNext()) {
            // Decoding happens before the lock is taken. A bad image throws before anything for
            // this side is written, though an earlier saved side stays saved.
            byte[] frontImgBytes = getSanitizedImage(it.next());
            synchronized (noPhotoCache) {
                // The key is dropped so the next getServerPhoto for this side goes to the
                // database.
                noPhotoCache.remove(frontCacheKey);
                DatabaseAccess.getInstance().setServerPhoto(deviceModel, modelHash, GetServerPhotoRequest.Type.front, getEtag(frontImgBytes), new Date(), frontImgBytes);
            }
        }

        final String backCacheKey = modelHash + GetServerPhotoRequest.Type.back.name();
        if (reqData.isBackCleared()) {
            synchronized (noPhotoCache) {
                DatabaseAccess.getInstance().setServerPhoto(deviceModel, modelHash, GetServerPhotoRequest.Type.back, getEtag(new byte[0]), new Date(), null);
                noPhotoCache.add(backCacheKey);
            }
        }
        else if (reqData.getBackFileName() != null && it.hasNext()) {
            byte[] backImgBytes = getSanitizedImage(it.next());
            synchronized (noPhotoCache) {
                noPhotoCache.remove(backCacheKey);
                DatabaseAccess.getInstance().setServerPhoto(deviceModel, modelHash, GetServerPhotoRequest.Type.back, getEtag(backImgBytes), new Date(), backImgBytes);
            }
        }
        
        // MAX_SERVER_PHOTOS must be set and numeric; otherwise parseInt throws after the photos
        // have already been stored.
        int maxServerPhotos = Integer.parseInt(Configuration.getProperty(InternalProperty.MAX_SERVER_PHOTOS.name()));
        DatabaseAccess.getInstance().purgeServerPhoto(maxServerPhotos);
    }
  
    private static String getEtag(byte[] bytes) {
        // Just use SHA-256 hex trimmed from 64 to 16 chars. It's plenty unique.
        return DigestUtils.sha256Hex(bytes).substring(0, 16);
    }

    /**
     * Prior to save in the database, strip any suspicious metadata with the pretext that any distributed applications may use an educated guess rather than validation, etc.
     * 
     * @param is
     *            A Stream containing the image data.
     * @return A byte[] rendering of the image with potentially tainted metadata pixeled out.
     */
    private static byte[] getSanitizedImage(final InputStream is) throws IOException, ConsoleIllegalArgumentException {
        // ImageIO.read returns null for unsupported formats, which is rejected as an invalid
        // argument.
        BufferedImage img = ImageIO.read(is);
        if (img == null) {
            throw new ConsoleIllegalArgumentException("Unsupported image format", ConsoleIllegalArgumentException.ConsoleIllegalArgumentExceptionReason.ILLEGAL_FORMAT);
        }

        int originalWidth = img.getWidth(null);
        int originalHeight = img.getHeight(null);

        img = img.getSubimage(0, 0, originalWidth, originalHeight);

        // The pixels are redrawn onto a new ARGB image of the same size and encoded as PNG, so
        // every stored photo is a PNG whatever format was uploaded.
        BufferedImage sanitizedImage = new BufferedImage(originalWidth, originalHeight, BufferedImage.TYPE_INT_ARGB);
        Graphics bg = sanitizedImage.getGraphics();

        bg.drawImage(img, 0, 0, null);
        bg.dispose();

        ByteArrayOutputStream os = new ByteArrayOutputStream();
        // The try block closes the existing stream after its bytes are copied; the returned array
        // is not affected by the close.
        try (os) {
            ImageIO.write(sanitizedImage, "png", os);
            return os.toByteArray();
        }
    }

    /**
     * Returns null both for a cached miss and for a record without bytes. A cached miss is
     * answered without touching the database until setServerPhoto uploads that side.
     */
    public static ServerPhotoData getServerPhoto(final String modelHash, final GetServerPhotoRequest.Type type) throws ConsoleDbException {
        // Cache images as to not get hammered in the database for invalid/image-less queries.
        //
        final String cacheKey = modelHash + type.name();
        synchronized (noPhotoCache) {
            if (noPhotoCache.contains(cacheKey)) {
                return null;
            }
        }

        // The query runs outside the lock so a slow read does not block other callers. The cache
        // is then updated from the result.
        final ServerPhotoData spd = DatabaseAccess.getInstance().getServerPhoto(modelHash, type);
        synchronized (noPhotoCache) {
            if (spd == null || spd.photoBytes == null) {
                noPhotoCache.add(cacheKey);
            }
            else {
                noPhotoCache.remove(cacheKey);
            }
        }

        return spd;
    }
}
