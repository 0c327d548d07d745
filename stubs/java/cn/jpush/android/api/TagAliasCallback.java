// Stand-in for the JPush push-service SDK callback (cn.jpush.android.api.TagAliasCallback), which is
// not available for the JVM. Receives the result of JPushInterface.setAliasAndTags.
package cn.jpush.android.api;

import java.util.Set;

public interface TagAliasCallback {

    // code is 0 on success; the alias and tags are those that were set.
    void gotResult(int code, String alias, Set<String> tags);
}
