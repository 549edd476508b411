/*
 * Registers a bean that reloads MyBatis mapper XML files when they change on disk while the
 * application runs. At startup it records each file's modification time and schedules a polling
 * task on one daemon thread, and each pass rescans the configured locations and reparses files
 * that are new or whose timestamp moved. A reparse removes the mapper's namespace from the live
 * MyBatis Configuration and then parses the file again with XMLMapperBuilder, holding the
 * Configuration's lock throughout. Destroying the bean stops the poller.
 */
package com.torrorex.galaxis.mybatis;

import com.baomidou.mybatisplus.autoconfigure.MybatisPlusProperties;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.torrorex.galaxis.ReflectUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.ibatis.builder.xml.XMLMapperBuilder;
import org.apache.ibatis.builder.xml.XMLMapperEntityResolver;
import org.apache.ibatis.parsing.XPathParser;
import org.apache.ibatis.session.SqlSessionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.core.io.support.ResourcePatternResolver;

/**
 * mybatis 在其他自动配置类后面加载
 *
 */
@Configuration
@AutoConfigureAfter({SqlSessionFactory.class, MybatisPlusProperties.class})
public class MyBatisAfterAutoConfiguration {
    private static final Logger log = LoggerFactory.getLogger(MyBatisAfterAutoConfiguration.class);

    private static final ResourcePatternResolver resourceResolver = new PathMatchingResourcePatternResolver();

    @Autowired
    private MybatisPlusProperties mybatisPlusProperties;

    @Autowired
    private ApplicationContext applicationContext;

    @Bean
    public MapperHotDeployPlugin mapperHotDeployPlugin() {
        return new MapperHotDeployPlugin();
    }

    /**
     * Watches the mapper XML files under mybatis-plus.mapper-locations that lie on disk; a file
     * that changes is parsed again into the running configuration, replacing its namespace's
     * statements.
     */
    public class MapperHotDeployPlugin implements InitializingBean, DisposableBean {
        /**
         * Last seen modification time per file, filled at startup before the poller begins and
         * then written only by the single watcher thread.
         */
        private final Map<Resource, Long> lastModified = Maps.newHashMap();
        private final ScheduledExecutorService watcher = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread thread = new Thread(r, "mapper-hot-deploy");
            thread.setDaemon(true);
            return thread;
        });

        @Override
        public void afterPropertiesSet() throws IOException {
            for (Resource resource : mapperFiles()) {
                lastModified.put(resource, resource.lastModified());
            }
            // Times are recorded before scheduling, so the first pass reloads only files that
            // changed after startup.
            watcher.scheduleWithFixedDelay(this::reloadChanged, 1, 1, TimeUnit.SECONDS);
        }

        @Override
        public void destroy() {
            watcher.shutdownNow();
        }

        private Set<Resource> mapperFiles() throws IOException {
            Set<Resource> files = Sets.newLinkedHashSet();
            // Only resources that resolve to files are watched, so mappers inside jars are
            // skipped; the linked set holds a file matched by two patterns only once.
            if (mybatisPlusProperties.getMapperLocations() != null) {
                for (String location : mybatisPlusProperties.getMapperLocations()) {
                    for (Resource resource : resourceResolver.getResources(location)) {
                        if (resource.isFile()) {
                            files.add(resource);
                        }
                    }
                }
            }
            return files;
        }

        private void reloadChanged() {
            // Failures are caught so the scheduled task keeps running, since an exception escaping
            // it would cancel every later run.
            try {
                for (Resource resource : mapperFiles()) {
                    long modified = resource.lastModified();
                    // The new time is stored before reloading, so a file that fails to parse is
                    // tried again only after its next change; a file seen for the first time
                    // yields null and gets loaded.
                    Long known = lastModified.put(resource, modified);
                    if (known == null || known != modified) {
                        reload(resource);
                    }
                }
            } catch (Exception e) {
                log.error("mapper hot deploy failed", e);
            }
        }

        private void reload(Resource resource) throws IOException {
            org.apache.ibatis.session.Configuration configuration = applicationContext.getBean(SqlSessionFactory.class).getConfiguration();
            String namespace;
            // The namespace is read in a separate parse so its old entries can be removed before
            // the file goes back into the configuration.
            try (InputStream is = resource.getInputStream()) {
                namespace = new XPathParser(is, true, configuration.getVariables(), new XMLMapperEntityResolver())
                        .evalNode("/mapper").getStringAttribute("namespace");
            }
            synchronized (configuration) {
                for (String field : new String[]{"mappedStatements", "resultMaps", "parameterMaps", "keyGenerators", "sqlFragments", "caches"}) {
                    removeNamespace((Map<String, Object>) ReflectUtil.getValue(configuration, field), namespace);
                }
                // Both the resource name and the namespace marker are removed from
                // loadedResources, because XMLMapperBuilder.parse skips a resource still listed
                // there.
                Set<String> loaded = (Set<String>) ReflectUtil.getValue(configuration, "loadedResources");
                loaded.remove(resource.toString());
                loaded.remove("namespace:" + namespace);
                try (InputStream is = resource.getInputStream()) {
                    new XMLMapperBuilder(is, configuration, resource.toString(), configuration.getSqlFragments()).parse();
                }
            }
            log.info("mapper reloaded: {}", resource);
        }

        /**
         * Drops the namespace's entries and the short names that point at them.
         */
        private void removeNamespace(Map<String, Object> map, String namespace) {
            Set<Object> removed = Sets.newIdentityHashSet();
            // MyBatis stores entries under their full name and also under an unambiguous short
            // name, both pointing at the same object. This pass removes keys equal to the
            // namespace or starting with it plus a dot and remembers their values by identity; the
            // next removes other keys bound to those values. Example: for a.UserMapper,
            // a.UserMapper.find and find both go, but a.UserMapperX.find stays.
            map.entrySet().removeIf(e -> (e.getKey().equals(namespace) || e.getKey().startsWith(namespace + ".")) && removed.add(e.getValue()));
            map.values().removeIf(removed::contains);
        }
    }
}
