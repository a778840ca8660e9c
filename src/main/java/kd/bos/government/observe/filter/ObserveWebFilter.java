/*
 * Wraps each non-static HTTP request in an ObserveRecord. Before passing the request on, it
 * collects appId, f and ac from the RequestContext query string, the servlet request or the
 * OperationContext, turns them into labels, and picks an app/form pair that falls back to "bos"
 * and "web". It then opens a record under the fixed NUMBER action, runs the chain, sets the data
 * count and closes the record. If the saved RequestContext was cleared downstream, it is put back
 * for the close and cleared again afterwards.
 */
package kd.bos.government.observe.filter;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;
import kd.bos.government.observe.ObserveRecord;
import kd.bos.government.observe.ObserveReporter;

/**
 * Web服务可观测性打点过滤器，用于对Web请求进行性能监控和指标收集。
 * 该Filter会拦截HTTP请求（静态资源除外），并通过ObserveReporter记录请求。
 * 
 * <p>功能特性：</p>
 * <ul>
 *   <li>自动从HTTP请求参数中提取appId、form、action等标识信息</li>
 *   <li>使用ObserveReporter记录请求</li>
 *   <li>使用常量number "b4b_web_request" 标识该Filter对应的Action</li>
 * </ul>
 */
public class ObserveWebFilter implements Filter {

    /** 打点指标编号，用于标识该Filter对应的Action */
    private static final String NUMBER = "b4b_web_request";
    
    /** 默认应用名称，当请求参数中未提供appId或appId为空时使用 */
    private static final String APP = "bos";
    
    /** 默认表单名称，当请求参数中未提供f或f为空时使用 */
    private static final String FORM = "web";
    
    /** 请求参数名：应用ID */
    private static final String PARAM_APP_ID = "appId";
    
    /** 请求参数名：表单ID */
    private static final String PARAM_FORM = "f";
    
    /** 请求参数名：操作动作 */
    private static final String PARAM_ACTION = "ac";

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
        HttpServletRequest req = (HttpServletRequest) servletRequest;
        String servletPath = req.getServletPath();
        // Static resources skip the record entirely and go straight down the chain.
        if (isStaticResource(servletPath)) {
            filterChain.doFilter(servletRequest, servletResponse);
            return;
        }

        Map<String, String> labels;
        String app;
        String formParam;
        RequestContext savedContext;
        // All parameter reading sits in this try so that a failure here only loses the record; the
        // request itself still runs down the chain unrecorded.
        try {
            Map<String, String> queryParams = parseQueryParams(req);
            String appId = queryParams.get(PARAM_APP_ID);
            String form = queryParams.get(PARAM_FORM);
            labels = buildLabels(queryParams);
            labels.put("uri", req.getServletPath());
            // An empty or missing appId falls back to APP, but buildLabels has already stored the
            // raw value, so appId "" gives app "bos" while the appId label stays "".
            app = (appId != null && !appId.isEmpty()) ? appId : APP;
            formParam = (form != null && !form.isEmpty()) ? form : FORM;
            // Captured before the chain runs because downstream code may clear the thread's
            // RequestContext, and closing the record needs it.
            savedContext = RequestContext.get();
        } catch (Exception e) {
            filterChain.doFilter(servletRequest, servletResponse);
            return;
        }
        ObserveRecord record = ObserveReporter.startRecord(app, formParam, NUMBER, new Date(), labels);
        try {
            filterChain.doFilter(servletRequest, servletResponse);
            // Reached only when the chain returns normally; if it throws, the finally block still
            // closes the record, but without this count.
            record.setDataCount(1);
        } finally {
            // 下游可能已清除 RequestContext，关闭记录时临时恢复，之后再清除
            boolean contextCleared = savedContext != null && RequestContext.get() == null;
            // For example, savedContext non-null and RequestContext.get() null after the chain:
            // restore it, close, then set it back to null, leaving the thread as downstream left
            // it.
            if (contextCleared) {
                RequestContext.set(savedContext);
            }
            try {
                record.close();
            } finally {
                // Sits in a nested finally so the temporary context is removed even if close()
                // throws.
                if (contextCleared) {
                    RequestContext.set(null);
                }
            }
        }
    }

    /**
     * 从请求中解析查询参数（ac、f、appId等）。
     * 优先从 RequestContext 获取，因 filterChain.doFilter 可能会清除 RequestContext，
     * 此处应在调用 doFilter 之前调用，以确保 RequestContext 仍然可用。
     *
     * @param req HTTP请求对象
     * @return 包含查询参数的Map
     */
    private Map<String, String> parseQueryParams(HttpServletRequest req) {
        // 优先从 RequestContext 获取 queryString，因 filterChain.doFilter 可能会清除 RequestContext
        RequestContext rc = RequestContext.get();
        String queryString = "";
        if (rc != null) {
            queryString = rc.getQueryString();
        }

        // This covers both a missing RequestContext and one whose query string is null or empty.
        if (queryString == null || queryString.isEmpty()) {
            // RequestContext 不可用或 queryString 为空时，才使用 request
            queryString = req.getQueryString();
        }

        // 使用统一的 parseQueryString 方法解析
        Map<String, String> params = parseQueryString(queryString);

        // 如果仍然没有必要的参数，尝试从 OperationContext 获取
        if (!params.containsKey(PARAM_APP_ID) || !params.containsKey(PARAM_FORM)) {
            // Only reached when appId or f is missing. If both are present in the query string, a
            // missing ac is not taken from the OperationContext.
            OperationContext opCtx = OperationContext.get();
            if (opCtx != null) {
                if (!params.containsKey(PARAM_APP_ID) && opCtx.getAppId() != null && !opCtx.getAppId().isEmpty()) {
                    params.put(PARAM_APP_ID, opCtx.getAppId());
                }
                if (!params.containsKey(PARAM_FORM) && opCtx.getFormId() != null && !opCtx.getFormId().isEmpty()) {
                    params.put(PARAM_FORM, opCtx.getFormId());
                }
                if (!params.containsKey(PARAM_ACTION) && opCtx.getOpKey() != null && !opCtx.getOpKey().isEmpty()) {
                    params.put(PARAM_ACTION, opCtx.getOpKey());
                }
            }
        }

        return params;
    }

    /**
     * 根据查询参数构建标签Map。
     * 
     * @param queryParams 查询参数Map
     * @return 标签Map
     */
    private Map<String, String> buildLabels(Map<String, String> queryParams) {
        Map<String, String> labels = new HashMap<>();
        String appId = queryParams.get(PARAM_APP_ID);
        String form = queryParams.get(PARAM_FORM);
        String action = queryParams.get(PARAM_ACTION);

        // 如果存在相关参数，则添加到标签中
        if (appId != null) {
            // Keys only present params, so a label is absent rather than null when the value is
            // missing; f is stored under "form" and ac under "action".
            labels.put(PARAM_APP_ID, appId);
        }
        if (form != null) {
            labels.put("form", form);
        }
        if (action != null) {
            labels.put("action", action);
        }
        // bizOpNumber = b4b_web_request_{appId}_{form}_{action}
        labels.put("bizOpNumber", buildBizOpNumber(appId, form, action));

        return labels;
    }

    /**
     * 构建业务操作编号，格式为：b4b_web_request_{appId}_{form}_{action}
     */
    private String buildBizOpNumber(String appId, String form, String action) {
        StringBuilder sb = new StringBuilder(NUMBER);
        // A null part becomes "unknown", but an empty string is kept as is. With appId "crm", no f
        // and ac "save", the result is "b4b_web_request_crm_unknown_save".
        sb.append('_').append(appId != null ? appId : "unknown");
        sb.append('_').append(form != null ? form : "unknown");
        sb.append('_').append(action != null ? action : "unknown");
        return sb.toString();
    }

    /**
     * 解析查询字符串，将key=value格式的参数拆分为Map。
     *
     * @param queryString 查询字符串，如："ac=save&f=form&appId=app"
     * @return 解析后的参数Map
     */
    private Map<String, String> parseQueryString(String queryString) {
        Map<String, String> params = new HashMap<>();
        if (queryString == null || queryString.isEmpty()) {
            return params;
        }

        // Values are not URL-decoded, and a repeated key keeps its last value.
        String[] pairs = queryString.split("&");
        for (String pair : pairs) {
            int idx = pair.indexOf('=');
            // idx > 0 drops pairs with no '=' and pairs with an empty key such as "=x", while
            // "ac=" maps ac to "".
            if (idx > 0) {
                String key = pair.substring(0, idx);
                String value = idx < pair.length() - 1 ? pair.substring(idx + 1) : "";
                params.put(key, value);
            }
        }

        return params;
    }

    /**
     * 判断是否为静态资源请求。
     * 
     * @param path 请求路径
     * @return true表示是静态资源，false表示不是
     */
    private boolean isStaticResource(String path) {
        // The match is by case-sensitive suffix only, so "app.JS" or a path with a query-like
        // suffix is treated as a dynamic request.
        return path.endsWith(".js") || 
               path.endsWith(".css") || 
               path.endsWith(".map") || 
               path.endsWith(".jpg") || 
               path.endsWith(".jpeg") || 
               path.endsWith(".gif") || 
               path.endsWith(".png") || 
               path.endsWith(".woff") || 
               path.endsWith(".woff2") || 
               path.endsWith(".ico") ||
               path.endsWith(".svg");
    }

    @Override
    public void destroy() {
    }
}
