/*
 * Replaces the SNS topic ARN list held in the Context with the one sent on /snsTopics. The handler
 * reads the arns parameter, parses it as a JSON string array with a shared Gson, stores the list,
 * and answers with the number of ARNs stored.
 */
package aws157.instancecontroller.rpc.methods;

import aws157.instancecontroller.common.Context;
import aws157.instancecontroller.rpc.RpcHelper;
import aws157.instancecontroller.rpc.RpcMethod;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdateSNSTopicArnsMethod implements RpcMethod {
    private static final Logger LOG = LoggerFactory.getLogger(ConfigurationMethod.class);

    /**
     * Held for the handler's lifetime; each accepted request calls setSnsTopicArns on it.
     */
    private final Context context;

    private static Type listType = new TypeToken<List<String>>() {}.getType();
    private static Gson gson = new Gson();

    /**
     * Request parameter carrying the ARN list as JSON. For example, arns=["a","b"] stores two
     * entries and answers updatedNum 2.
     */
    public static final String PARAM_SNS_TOPIC_ARNS = "arns";

    public UpdateSNSTopicArnsMethod(Context context) {
         this.context = context;
    }

    public static class Response {
        public int updatedNum;
    }

    public static String getPath() {
        return "/snsTopics";
    }

    @Override
    public String handle(HttpServletRequest servletRequest, HttpServletResponse servletResponse) {
        LOG.info("handle " + getPath());

        Response response = new Response();

        try {

            final String jsonString = servletRequest.getParameter(PARAM_SNS_TOPIC_ARNS);

            // A missing or empty parameter, "{}" or "null" leaves the context untouched and answers 0.
            // "[]" passes this check, replaces the list with an empty one, and also answers 0.
            if (!StringUtils.isEmpty(jsonString) && !jsonString.equals("{}")) {
                // Malformed JSON throws here and jumps to the catch before the context changes.
                List<String> snsTopicArnList = gson.fromJson(jsonString, listType);
                if (snsTopicArnList == null) {
                    LOG.error("Received null SNS Topic list from monitor tool");
                    response.updatedNum = 0;
                    return RpcHelper.toGson(response);
                }

                LOG.info("Received SNS Topic Arns: " + jsonString);
                // Only reached with a non-null list, so the context is never handed null here.
                context.setSnsTopicArns(snsTopicArnList);
                response.updatedNum = snsTopicArnList.size();

            } else {
                LOG.error("Received empty SNS Topic string from monitor tool");
                response.updatedNum = 0;
            }

        } catch (Exception e) {
            // updatedNum stays at its default 0 when parsing fails.
            LOG.error("Error while converting json metrics string", e);
        }

        return RpcHelper.toGson(response);
    }

}
