/*
 * Answers the /supportedProducts RPC with the product names listed in the instance's extra data,
 * which is loaded through ApplicationUtil on each request, and returns them as a JSON array.
 */
package aws157.instancecontroller.rpc.methods;

import aws157.instancecontroller.client.ExtraInstanceData;
import aws157.instancecontroller.common.Context;
import aws157.instancecontroller.rpc.RpcHelper;
import aws157.instancecontroller.rpc.RpcMethod;
import aws157.instancecontroller.util.ApplicationUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SupportedProductsMethod implements RpcMethod {
    private static Logger log = LoggerFactory.getLogger(SupportedProductsMethod.class);

    public SupportedProductsMethod() {
    }

    public static String getPath() {
        return "/supportedProducts";
    }

    public static class Response {
        public String[] supportedProducts;
    }

    @Override
    public String handle(HttpServletRequest servletRequest, HttpServletResponse servletResponse) {
        log.info("handle " + getPath());

        Response response = new Response();

        // Each request builds its own Context and loads the extra instance data again.
        ExtraInstanceData extraInstanceData = ApplicationUtil.waitForExtraInstanceDataAndLoad(new Context());
        // A null list becomes an empty array, so the response field is never null.
        if (extraInstanceData.supportedProducts != null) {
            response.supportedProducts = extraInstanceData.supportedProducts;
        } else {
            response.supportedProducts = new String[0];
        }

        return RpcHelper.toGson(response);
    }
}
