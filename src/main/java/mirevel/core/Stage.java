package mirevel.core;

/**
 * 应用阶段, app.xml的stage属性
 */
public enum Stage {
    TOOL, PRODUCTION
}
