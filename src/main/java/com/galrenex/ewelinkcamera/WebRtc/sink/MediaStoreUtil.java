/*
 * Manages recorded MP4 files kept in two folders under the public Movies directory: a
 * regular-recording folder and a motion-detection folder. It opens output streams through
 * MediaStore and writes mp4parser containers to them. It also adds up the space used and deletes
 * the oldest recording when a time-based limit is passed. allocateSpace runs the chain
 * currentMovieSize, then isDcimMovieUpToUserDestMemory, then deleteOldest. On Android 10 and
 * later, files are found through MediaStore queries; on older versions, the folders are listed and
 * deleted directly on disk.
 */
package com.galrenex.ewelinkcamera.WebRtc.sink;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.galrenex.ewelinkcamera.Log.LogUtil;
import com.galrenex.ewelinkcamera.Util.FileUtils;
import com.galrenex.ewelinkcamera.WebRtc.record.RecorderUtil;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.List;

public class MediaStoreUtil {

    //录像文件保存目录
    //根路径Movies路径
    public static final String DIR_RECORD = "ewelink_record"; //常态录像
    public static final String DIR_MOTION = "ewelink_motion"; //移动侦测录像

    public static final String TAG = "MediaStoreUtil";

    /**
     * Every method here tests type == TYPE_RECORD, so any other value, not just TYPE_MOTION,
     * selects the motion folder.
     */
    public static final int TYPE_RECORD = 0;
    public static final int TYPE_MOTION = 1;
    
    //判断是否超出用户设定的空间大小了
    public static boolean isDcimMovieUpToUserDestMemory(Context ctx, long userDestime, long currentUsedSize){

        //系统最多支持的录像时长
        long maxRecordSecond = RecorderUtil.getRecordTimeMax2(ctx, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getAbsolutePath());
        //格式化
        String maxHour = RecorderUtil.transferSeconds2Hour(maxRecordSecond), maxMinutes = RecorderUtil.transferSeconds2Minutes(maxRecordSecond);
        // Rebuilds the system maximum in seconds from the hour and minute strings; e.g. "1" and
        // "30" give 3600 + 1800 = 5400. The strings must parse as integers or parseInt throws.
        long systemCanSaveMaxFileTime = Integer.parseInt(maxHour)  * 60 * 60 + Integer.parseInt(maxMinutes) * 60 ;
        long finalDest = systemCanSaveMaxFileTime;
        // A user limit of 0 means no user limit, so the system maximum applies alone; otherwise
        // the smaller of the two wins.
        if (userDestime != 0l){
            finalDest = Math.min(systemCanSaveMaxFileTime, userDestime);
        }
        LogUtil.i(TAG,"upToUserDestMemory folder size:" + currentUsedSize);
        LogUtil.i(TAG,"upToUserDestMemory unit:" + RecorderUtil.RECORD_LOW_UNIT);
        LogUtil.i(TAG,"upToUserDestMemory finalDest:" + finalDest + " system is:"+systemCanSaveMaxFileTime + " userDestime:" + userDestime);

        // Converts the used size into recorded seconds by integer division by RECORD_LOW_UNIT, and
        // reports full only when that strictly exceeds the limit.
        return ((currentUsedSize/RecorderUtil.RECORD_LOW_UNIT) >finalDest);
    }

    public static final long currentMovieSize(Context ctx){
        long currentUsedSize = 0;
        //Android 10以上的系统
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
            String [] VIDEO_PROJECTION = {
                    MediaStore.Video.Media.DISPLAY_NAME,
                    MediaStore.Video.Media.SIZE,
            };
            //筛选语句 'ewelink_record' or 'ewelink_motion'
            String selection = MediaStore.Video.Media.DATA +" LIKE '%"+ DIR_MOTION +"%'"
                    +" or "+MediaStore.Video.Media.DATA +" LIKE '%"+ DIR_RECORD +"%'";

            // The DATE_ADDED ordering does not matter here because every matching row's SIZE is
            // summed.
            Cursor cursor = ctx.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, VIDEO_PROJECTION,
                    selection,null,MediaStore.Video.Media.DATE_ADDED + " ASC");
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    LogUtil.di(TAG, "query :"+cursor.getString(0)+" size:"+cursor.getLong(1));
                    currentUsedSize += cursor.getLong(1);
                }
                cursor.close();
            }
            LogUtil.di(TAG, "currentMovieSize >=q: "+currentUsedSize);
        }else{
            //常态录像和移动侦测录像文件夹路径
            //统计最新的指定文件夹的文件总大小
            long recordFolderSize = FileUtils.getFolderSize(new File(getSaveToGalleryVideoPath(TYPE_RECORD)));
            // Folder sizes are taken on disk from the same two paths that the pre-Q output streams
            // write to.
            long motionFileSize = FileUtils.getFolderSize(new File(getSaveToGalleryVideoPath(TYPE_MOTION)));
            currentUsedSize = recordFolderSize + motionFileSize;

            LogUtil.di(TAG, "currentMovieSize under q : "+currentUsedSize);
        }
        // The byte total is divided by 1000, and this scaled value is what allocateSpace passes on
        // as currentUsedSize.
        return currentUsedSize/1000;
    }

    //Android10以及Android10以上的系统兼容性写法
    public static final boolean allocateSpace(Context ctx, long userDesttime){
        //当前已经使用的空间
        long currentUsedSize = currentMovieSize(ctx);
        // Under the limit nothing is deleted; otherwise exactly one oldest recording is removed
        // per call, and its result is returned.
        if(! isDcimMovieUpToUserDestMemory(ctx, userDesttime, currentUsedSize)) return true;

        //删除最旧的录像文件
        return deleteOldest(ctx);
    }

    /**
     * 注意：在Android10以及Android10以后使用
     * @param duration: 毫秒级
     */
    static Uri getSaveToGalleryVideoUri(Context context,String videoName,int type, long duration){
        // Inserts a new MediaStore row and returns its URI; the caller writes the file contents
        // through that URI.
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.DISPLAY_NAME, videoName);
        values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        values.put(MediaStore.Video.Media.DATE_MODIFIED, System.currentTimeMillis()/1000);
        values.put(MediaStore.Audio.Media.DURATION, duration);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            //保存的相对路径
            values.put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_MOVIES+"/"+ (type == TYPE_RECORD ? DIR_RECORD:DIR_MOTION));
        }
        // insert can return null, which getSaveToGalleryVideoOutputStream turns into a null
        // stream.
        return context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,values);
    }

    /**
     * 注意：在Android10以及Android10以后使用
     * 删除最老的文件
     */
    static int deleteOldestUri(Context context,String uri){
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media._ID,uri);
        // The uri argument is the row's _ID string (column 0 in deleteOldest), not a content URI,
        // so the clause matches that single row; the return value is the number of rows deleted.
        String where = MediaStore.Video.Media._ID +"="+uri;
        return context.getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,where,null);
    }
    /**
     * 删除最老的文件
     */
    public static boolean deleteOldest(Context ctx){
        //Android 10以上的系统
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
            String [] VIDEO_PROJECTION = {
                    MediaStore.Video.Media._ID,
                    MediaStore.Video.Media.DISPLAY_NAME,
                    MediaStore.Video.Media.SIZE,
            };

            //筛选语句 'ewelink_record' or 'ewelink_motion'
            String selection = MediaStore.Video.Media.DATA +" LIKE '%"+ DIR_MOTION +"%'"
                    +" or "+MediaStore.Video.Media.DATA +" LIKE '%"+ DIR_RECORD +"%'";

            Cursor cursor = ctx.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, VIDEO_PROJECTION,
                    selection,null,MediaStore.Video.Media.DATE_ADDED + " ASC");
            // A null cursor falls through to the final return false.
            if (cursor != null) {
                try {
                    //因为排序是升序，所以依次被滤除
                    if(cursor.getCount() > 1){//当只有一条记录时，无法删除
                        // With DATE_ADDED ascending, the first row is the oldest recording across
                        // both folders.
                        cursor.moveToFirst();
                        String uri = cursor.getString(0);
                        int num = deleteOldestUri(ctx,uri);
                        LogUtil.di(TAG, "deleteOldestUri uri of:"+uri+ " dis_name: "+cursor.getString(1));
                        // Reports success only when the resolver actually deleted a row.
                        return num !=0 ;
                    }
                    // Nothing more may be deleted, so the callers' allocateSpace loops go on.
                    return true;
                } finally {
                    cursor.close();
                }
            }
        }else{
            //清理下mp4文件
            String storagePath = FileUtils.getStoragePath(ctx);
            // storagePath is only logged; deletion below uses the Movies subfolders.
            LogUtil.di(TAG, "allocateSomeSpace:"+storagePath);
            //优先删除 移动侦测文件夹下的文件
            if(getOldestFile(getSaveToGalleryVideoPath(TYPE_MOTION)) == null || !deleteOldestFile(getSaveToGalleryVideoPath(TYPE_MOTION)))
            {
                //移动侦测文件夹为空或其下的文件删除失败时，从常态录像文件夹删除
                return deleteOldestFile(getSaveToGalleryVideoPath(TYPE_RECORD));
            }
            // Reached only when a motion file was deleted successfully.
            return true;
        }
        return false;
    }
    public static boolean deleteOldestFile(String dirPath){
        File oldestFile = getOldestFile(dirPath);
        if(oldestFile!= null){
            LogUtil.di(TAG, "deleteOldestFile:"+oldestFile.getAbsolutePath());
            return oldestFile.delete();
        }else{
            LogUtil.di(TAG, "no file to delete:"+dirPath);
            // An empty or missing file list counts as success: nothing was there to free.
            return true;
        }
    }
    public static File getOldestFile(String dirPath){
        //日期修改时间升序
        List<File> fileList = FileUtils.listFileSortByModifyTime(dirPath);
        // The list is sorted by ascending modification time, so index 0 is the oldest file.
        if(fileList.size() == 0){
            return null;
        }
        return fileList.get(0);
    }

    /**
     * Writes the built movie to out and closes it, then closes the movie's tracks, which hold the
     * cache files they were read from open until closed.
     */
    public static void writeMp4(FileOutputStream out, Container container, Movie movie) throws IOException {
        FileChannel fc = out.getChannel();
        try {
            container.writeContainer(fc);
            // force(true) pushes both contents and file metadata to storage before the channel is
            // closed in finally.
            fc.force(true);
        } finally {
            fc.close();
        }
        for (Track track : movie.getTracks()) {
            track.close();
        }
    }

    public static FileOutputStream getSaveToGalleryVideoOutputStream(Context context,String fileName,int type,long duration) throws FileNotFoundException {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
            //Android10以上的系统走新的定制接口
            Uri uri = getSaveToGalleryVideoUri(context,fileName,type, duration);
            // A failed MediaStore insert yields a null stream rather than an exception, so callers
            // must check for null.
            if(uri == null){
                return null;
            }
            ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(uri, "w");
            return new FileOutputStream(pfd.getFileDescriptor());
        }

        //android10以下的系统：
        //如果没有文件名，那么使用过时间命名
        if(TextUtils.isEmpty(fileName)){
            // Without a name, the current time in milliseconds is used as the file name, with no
            // extension added.
            fileName = String.valueOf(System.currentTimeMillis());
        }
        String fileDir = getSaveToGalleryVideoPath(type);
        String videoPath;
        // getSaveToGalleryVideoPath never ends with a separator, so in practice the else branch
        // builds the path.
        if(fileDir.endsWith(File.separator)){
            videoPath = fileDir + fileName;
        }else{
            videoPath = fileDir + File.separator + fileName;
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.DISPLAY_NAME, fileName);
        values.put(MediaStore.Video.Media.MIME_TYPE, "video/*");
        values.put(MediaStore.Video.Media.DATA, videoPath);//所保存摄像的需要
        values.put(MediaStore.Video.Media.DATE_MODIFIED, System.currentTimeMillis()/1000);

        // Pre-Q rows carry the absolute DATA path, so the resolver opens the file at that
        // location.
        Uri uri = context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,values);
        if(uri == null){
            return null;
        }
        ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(uri, "w");
        return new FileOutputStream(pfd.getFileDescriptor());
    }

    /**
     * Returns the DATA path of the earliest-added row whose display name equals fileName, or a
     * file that does not exist when no row has that name.
     */
    public static File getVideoFileInputStreamFile(Context context, String fileName){

        String [] VIDEO_PROJECTION = {
                MediaStore.Video.Media._ID,
                MediaStore.Video.Media.DISPLAY_NAME,
                MediaStore.Video.Media.SIZE,
                MediaStore.Video.Media.DATA,
        };
        String condition = MediaStore.Video.Media.DISPLAY_NAME + "=?";
        Cursor cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, VIDEO_PROJECTION,
                condition,new String[]{fileName},MediaStore.Video.Media.DATE_ADDED + " ASC");

        LogUtil.i(TAG, "cursor count is " + (cursor == null ? 0 : cursor.getCount()) + " uri path is:" + MediaStore.Video.Media.EXTERNAL_CONTENT_URI.getPath());
        // This loop only moves the cursor to its end; moveToFirst below brings it back before the
        // path is read.
        while(cursor != null && cursor.moveToNext()){}
        String videoPath = null;
        if (cursor != null && cursor.getCount() >= 1) {
            cursor.moveToFirst();
            // Column 3 is DATA in the projection above.
            videoPath = cursor.getString(3);
        }
        if (cursor != null) {
            cursor.close();
        }
        return new File(videoPath == null ? "" : videoPath);
    }

    public static String getSaveToGalleryVideoPath(int type){
        File movieDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        if (!movieDir.exists()) {
            movieDir.mkdirs();
        }
        // Both directories are created when absent, and the mkdirs results are not checked, so the
        // returned path may still not exist.
        String fullPath = movieDir.getAbsolutePath() + File.separator + (type == TYPE_RECORD ? DIR_RECORD:DIR_MOTION);
        File ewelink_storage_dir = new File(fullPath);
        if (!ewelink_storage_dir.exists()) {
            ewelink_storage_dir.mkdirs();
        }
        return fullPath;
    }
}
