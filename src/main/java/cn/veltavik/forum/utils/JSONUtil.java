/*
 * Response text is turned into bean lists with Gson. parse locates and reads the array, list turns
 * a failure into an empty list, and each public getter only picks the bean class, apart from
 * getCollectList, which also fills a default.
 */
package cn.veltavik.forum.utils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import cn.veltavik.forum.bean.App;
import cn.veltavik.forum.bean.Catgory;
import cn.veltavik.forum.bean.Collect;
import cn.veltavik.forum.bean.Forum;
import cn.veltavik.forum.bean.MsgBean;
import cn.veltavik.forum.bean.MyNotification;
import cn.veltavik.forum.bean.Post;
import cn.veltavik.forum.bean.Reply;

/**
 * Each method parses the first JSON array in the text (text after it is ignored) into beans whose
 * fields are named as the keys. getPosts gives null when there is no array or it is broken; the
 * others give an empty list then, as their callers iterate the result without a check.
 */
public class JSONUtil {

    private static <T> ArrayList<T> parse(String text, Class<T> cls) {
        try {
            // Any prefix is skipped, such as a wrapping object. For "{"data":[{...}]}" reading
            // starts at the '[' and the closing "}" is never read.
            int start = text.indexOf('[');
            if (start < 0) {
                return null;
            }
            JsonReader reader = new JsonReader(new StringReader(text.substring(start)));
            // Lenient mode also accepts single-quoted strings and unquoted names.
            reader.setLenient(true);
            // The element type is erased at runtime, so the list type is built from cls.
            return new Gson().fromJson(reader,
                    TypeToken.getParameterized(ArrayList.class, cls).getType());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static <T> List<T> list(String text, Class<T> cls) {
        List<T> list = parse(text, cls);
        return list == null ? new ArrayList<T>() : list;
    }

    /**
     * The second argument is ignored.
     */
    public static List<Forum> getForums(String json, Object unused) {
        return list(json, Forum.class);
    }

    public static List<Post> getPosts(String json) {
        // Unlike the other getters, this one keeps parse's null for missing or broken input.
        return parse(json, Post.class);
    }

    public static List<Catgory> getCatgories(String json) {
        return list(json, Catgory.class);
    }

    /** The app list text uses single quotes, which the lenient reader accepts. */
    public static List<App> getApps(String json) {
        return list(json, App.class);
    }

    public static List<MsgBean> getMsgList(String json) {
        return list(json, MsgBean.class);
    }

    public static List<MyNotification> getNotificationList(String json) {
        return list(json, MyNotification.class);
    }

    /** forum_id is read as a number later, so a missing one becomes "0". */
    public static List<Collect> getCollectList(String json) {
        List<Collect> list = list(json, Collect.class);
        for (Collect collect : list) {
            if (collect.forum_id == null) {
                collect.setForum_id("0");
            }
        }
        return list;
    }

    public static List<Reply> getReplyList(String json) {
        return list(json, Reply.class);
    }
}
