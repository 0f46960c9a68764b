/*
 * Starts the server from command-line flags and environment variables. main resolves the port,
 * idle timeout, bind policy and auth in turn, logs them, then passes them to the TnsServer builder
 * along with workspace and origin policies read from the environment. The LLM client is not built
 * here: the builder receives the method reference discoverLLMClient and calls it itself. Each
 * numeric setting takes the first parsable flag value, then a parsable environment variable, then
 * the built-in default. A flag's value is always read from the element right after the flag.
 */
package com.zalsavan.server;

import com.zalsavan.config.EnvLoader;
import com.zalsavan.llm.LLMClient;
import com.zalsavan.llm.providers.OllamaClient;
import com.zalsavan.server.security.AuthConfig;
import com.zalsavan.server.security.BindPolicy;
import com.zalsavan.server.security.OriginPolicy;
import com.zalsavan.server.security.WorkspaceConfig;

import java.time.Duration;
import java.util.Iterator;
import java.util.Locale;
import java.util.ServiceLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * CLI entry point for ZalsaVan Server runtime.
 *
 * <p>Usage: TnsServerMain [--port N] [--idle-timeout M] [--host <addr>] [--allow-public]
 *
 * <p>Environment variables ZALSAVAN_PROVIDER, ZALSAVAN_MODEL, and ZALSAVAN_API_KEY can configure the LLM
 * client when no SPI-registered LLMClient is found.
 *
 * <p>Security defaults: binds to loopback only unless {@code --allow-public} /
 * {@code ZALSAVAN_ALLOW_PUBLIC=true}. Bearer-token auth is enabled when {@code ZALSAVAN_TOKEN} is set.
 */
public final class TnsServerMain {

  private static final Logger logger = LoggerFactory.getLogger(TnsServerMain.class);

  /** Default port for the ZalsaVan Server. */
  private static final int DEFAULT_PORT = 7777;

  /** Default session idle timeout in minutes. */
  private static final int DEFAULT_IDLE_TIMEOUT_MINUTES = 30;

  public static void main(String[] args) {
    int port = resolvePort(args);
    int idleMinutes = resolveIdleTimeout(args);
    BindPolicy bindPolicy = resolveBindPolicy(args);
    AuthConfig authConfig = resolveAuthConfig();

    // Only whether auth is enabled is logged, never the token itself.
    logger.info(
        "Starting ZalsaVan Server on {}:{} (idle timeout: {} min, allowPublic={}, auth={})",
        bindPolicy.host(),
        port,
        idleMinutes,
        bindPolicy.allowPublic(),
        authConfig.isEnabled() ? "bearer" : "disabled");

    // The client supplier is passed in uncalled, so client discovery, and any
    // IllegalStateException for an unknown provider, happens only when the server invokes it, not
    // while main builds the server.
    TnsServer server =
        TnsServer.builder()
            .port(port)
            .bindPolicy(bindPolicy)
            .authConfig(authConfig)
            .workspaceConfig(WorkspaceConfig.fromEnv())
            .originPolicy(OriginPolicy.fromEnv())
            .idleTimeout(Duration.ofMinutes(idleMinutes))
            .llmClientSupplier(TnsServerMain::discoverLLMClient)
            .build();

    server.start();
  }

  /** Auth config from {@code ZALSAVAN_TOKEN}; unauthenticated when unset or blank. */
  static AuthConfig resolveAuthConfig() {
    String token = EnvLoader.get(AuthConfig.TOKEN_ENV);
    // A token made only of whitespace counts as unset, so it never enables bearer auth.
    if (token != null && !token.isBlank()) {
      return AuthConfig.withToken(token);
    }
    return AuthConfig.disabled();
  }

  /**
   * Discovers an LLMClient via ServiceLoader SPI or environment variable configuration.
   *
   * <p>Discovery order:
   *
   * <ol>
   *   <li>ServiceLoader SPI ({@code META-INF/services/com.zalsavan.llm.LLMClient})
   *   <li>Environment variables: ZALSAVAN_PROVIDER + ZALSAVAN_MODEL + ZALSAVAN_API_KEY
   *   <li>Default: Ollama with ZALSAVAN_MODEL, or model "glm-5:cloud" when unset
   * </ol>
   *
   * @return a configured LLMClient instance
   */
  static LLMClient discoverLLMClient() {
    // 1. Try ServiceLoader SPI discovery
    ServiceLoader<LLMClient> loader = ServiceLoader.load(LLMClient.class);
    Iterator<LLMClient> iterator = loader.iterator();
    // Only the first provider the ServiceLoader yields is used, and any others on the classpath
    // are ignored.
    if (iterator.hasNext()) {
      LLMClient client = iterator.next();
      logger.info("LLMClient discovered via SPI: {}", client.getClass().getName());
      return client;
    }

    // 2. Try environment variable configuration
    String provider = System.getenv("ZALSAVAN_PROVIDER");
    // Provider and model come straight from the process environment, while the API key is read
    // through EnvLoader.get.
    String model = System.getenv("ZALSAVAN_MODEL");
    String apiKey = EnvLoader.get("ZALSAVAN_API_KEY");

    // Provider and key must both be present. A model alone, or a provider without a key, falls
    // through to the Ollama default.
    if (provider != null && apiKey != null) {
      return createClientFromEnv(provider, model, apiKey);
    }

    // 3. Default: Ollama
    String ollamaModel = (model != null) ? model : "glm-5:cloud";
    logger.info("No SPI/env config found, defaulting to Ollama (model={})", ollamaModel);
    // For example, with only ZALSAVAN_MODEL=m set, this returns an Ollama client for m, and with
    // nothing set, one for "glm-5:cloud".
    return new OllamaClient(ollamaModel);
  }

  /**
   * Creates an LLMClient instance from environment variable configuration.
   *
   * <p>Only Ollama is built in; other providers are expected on the classpath via ServiceLoader
   * SPI (META-INF/services/com.zalsavan.llm.LLMClient).
   *
   * @param provider provider name (ollama)
   * @param model model name to use
   * @param apiKey API key for the provider
   * @return a configured LLMClient instance
   */
  static LLMClient createClientFromEnv(String provider, String model, String apiKey) {
    // Matching is case-insensitive under the root locale, so "OLLAMA" also selects Ollama. No
    // branch uses apiKey. Without a model this path defaults to "qwen3:8b", not the "glm-5:cloud"
    // of the fallback path.
    return switch (provider.toLowerCase(Locale.ROOT)) {
      case "ollama" -> new OllamaClient(model != null ? model : "qwen3:8b");
      // Any other provider name fails at once rather than falling back to Ollama.
      default ->
          throw new IllegalStateException(
              "Unknown provider: "
                  + provider
                  + ". Supported: ollama. "
                  + "For cloud providers, add the provider JAR to the classpath.");
    };
  }

  private static int resolvePort(String[] args) {
    // The loop stops one short of the end so that args[i + 1] is always in range, which means a
    // trailing "--port" with no value is ignored.
    for (int i = 0; i < args.length - 1; i++) {
      if ("--port".equals(args[i])) {
        try {
          return Integer.parseInt(args[i + 1]);
        } catch (NumberFormatException e) {
          // A bad value does not end the scan, so a later valid flag still wins: "--port x --port
          // 8080" gives 8080.
          logger.warn("Invalid port value: {}, using default", args[i + 1]);
        }
      }
    }
    // Reached only when no --port value parsed. An unparsable ZALSAVAN_PORT then falls back to 7777.
    String envPort = System.getenv("ZALSAVAN_PORT");
    if (envPort != null) {
      try {
        return Integer.parseInt(envPort);
      } catch (NumberFormatException e) {
        logger.warn("Invalid ZALSAVAN_PORT: {}, using default", envPort);
      }
    }
    return DEFAULT_PORT;
  }

  /**
   * Resolves the server bind policy. Loopback-only by default. {@code --host} /
   * {@code ZALSAVAN_HOST} set the bind address; {@code --allow-public} / {@code ZALSAVAN_ALLOW_PUBLIC}
   * permit a non-loopback bind (operator opt-in).
   */
  static BindPolicy resolveBindPolicy(String[] args) {
    String host = BindPolicy.DEFAULT_HOST;
    boolean allowPublic = false;

    // If --host appears several times the last one wins, unlike --port, where the first parsable
    // value wins.
    for (int i = 0; i < args.length - 1; i++) {
      if ("--host".equals(args[i])) {
        host = args[i + 1];
      }
    }
    // --allow-public takes no value, so this loop scans every element, including the last.
    for (String arg : args) {
      if ("--allow-public".equals(arg)) {
        allowPublic = true;
      }
    }

    String envHost = System.getenv("ZALSAVAN_HOST");
    if (envHost != null && !envHost.isBlank() && BindPolicy.DEFAULT_HOST.equals(host)
        && !hasArg(args, "--host")) {
      host = envHost;
    }
    String envAllow = System.getenv("ZALSAVAN_ALLOW_PUBLIC");
    // The environment can only switch public binding on. Once --allow-public is given,
    // ZALSAVAN_ALLOW_PUBLIC is not read. Any value other than "true" (any case, after trimming)
    // leaves it false.
    if (envAllow != null && !allowPublic) {
      allowPublic = "true".equalsIgnoreCase(envAllow.trim());
    }

    return new BindPolicy(host, allowPublic);
  }

  /**
   * Compares whole elements only, so "--host=x" does not count as the flag.
   */
  private static boolean hasArg(String[] args, String name) {
    for (String arg : args) {
      if (name.equals(arg)) return true;
    }
    return false;
  }

  /**
   * Uses the same precedence as resolvePort: the first parsable --idle-timeout, then
   * ZALSAVAN_IDLE_TIMEOUT, then 30. The value is in minutes, and main turns it into a Duration. Zero
   * and negative values are returned unchanged.
   */
  private static int resolveIdleTimeout(String[] args) {
    for (int i = 0; i < args.length - 1; i++) {
      if ("--idle-timeout".equals(args[i])) {
        try {
          return Integer.parseInt(args[i + 1]);
        } catch (NumberFormatException e) {
          logger.warn("Invalid idle-timeout value: {}, using default", args[i + 1]);
        }
      }
    }
    String envTimeout = System.getenv("ZALSAVAN_IDLE_TIMEOUT");
    if (envTimeout != null) {
      try {
        return Integer.parseInt(envTimeout);
      } catch (NumberFormatException e) {
        logger.warn("Invalid ZALSAVAN_IDLE_TIMEOUT: {}, using default", envTimeout);
      }
    }
    return DEFAULT_IDLE_TIMEOUT_MINUTES;
  }
}
