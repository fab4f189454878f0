/*
 * Spring configuration for the example application: database.properties supplies the connection
 * settings and schema mode, from which a DataSource, a Hibernate entity manager factory over the
 * library's and the example's entity packages, and a JPA transaction manager are built in that
 * chain. Repositories are found from UserRepository's package and services by scanning
 * UserServiceImpl's package, while the generic services and permission rules are declared here
 * because each must be given its entity class. Auditing reads the user name from the security
 * context, and the rest of the security setup comes from ExampleSecurityConfiguration.
 */
package org.bitbucket.taltato.moleculedatabaseframework.example;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.persistence.EntityManagerFactory;
import javax.sql.DataSource;

import org.bitbucket.taltato.moleculedatabaseframework.entity.ChemicalCompound;
import org.bitbucket.taltato.moleculedatabaseframework.entity.ChemicalCompoundContainer;
import org.bitbucket.taltato.moleculedatabaseframework.repository.UserRepository;
import org.bitbucket.taltato.moleculedatabaseframework.security.ChemicalCompoundContainerPermission;
import org.bitbucket.taltato.moleculedatabaseframework.security.ChemicalCompoundPermission;
import org.bitbucket.taltato.moleculedatabaseframework.security.ContainablePermission;
import org.bitbucket.taltato.moleculedatabaseframework.security.DefaultPermissionEvaluator;
import org.bitbucket.taltato.moleculedatabaseframework.security.Permission;
import org.bitbucket.taltato.moleculedatabaseframework.service.ChemicalCompoundService;
import org.bitbucket.taltato.moleculedatabaseframework.service.ChemicalCompoundServiceImpl;
import org.bitbucket.taltato.moleculedatabaseframework.service.CompoundContainerService;
import org.bitbucket.taltato.moleculedatabaseframework.service.CompoundContainerServiceImpl;
import org.bitbucket.taltato.moleculedatabaseframework.service.ContainableService;
import org.bitbucket.taltato.moleculedatabaseframework.service.ContainableServiceImpl;
import org.bitbucket.taltato.moleculedatabaseframework.service.UserServiceImpl;
import org.bitbucket.taltato.moleculedatabaseframework.sql.BingoPostgreSQLDialect;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cache.CacheManager;
import org.springframework.cache.annotation.EnableCaching;
import org.springframework.cache.concurrent.ConcurrentMapCacheManager;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.PropertySource;
import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;
import org.springframework.data.domain.AuditorAware;
import org.springframework.data.jpa.repository.config.EnableJpaAuditing;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.orm.jpa.JpaTransactionManager;
import org.springframework.orm.jpa.LocalContainerEntityManagerFactoryBean;
import org.springframework.orm.jpa.vendor.HibernateJpaVendorAdapter;
import org.springframework.security.access.PermissionEvaluator;
import org.springframework.security.access.hierarchicalroles.RoleHierarchy;
import org.springframework.security.access.hierarchicalroles.RoleHierarchyImpl;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.annotation.EnableTransactionManagement;

/**
 * The library wired as a user of it would: PostgreSQL with the Bingo dialect, the JPA
 * repositories with their custom parts, transactions, caches, auditing, method security and the
 * services for the example's entity types.
 */
@Configuration
@PropertySource("classpath:database.properties")
@EnableTransactionManagement
@EnableCaching
@EnableJpaAuditing(auditorAwareRef = "auditorAware")
@EnableJpaRepositories(basePackageClasses = UserRepository.class)
@ComponentScan(basePackageClasses = UserServiceImpl.class)
@Import(ExampleSecurityConfiguration.class)
public class ExampleConfiguration {

    @Bean
    public static PropertySourcesPlaceholderConfigurer propertySourcesPlaceholderConfigurer() {
        return new PropertySourcesPlaceholderConfigurer();
    }

    @Bean
    public DataSource dataSource(@Value("${db.url}") String url, @Value("${db.user}") String user,
            @Value("${db.password}") String password) {
        // DriverManagerDataSource opens a new connection for each request and pools none.
        return new DriverManagerDataSource(url, user, password);
    }

    @Bean
    public LocalContainerEntityManagerFactoryBean entityManagerFactory(DataSource dataSource, @Value("${db.schema}") String schemaMode) {
        // schemaMode goes straight into hibernate.hbm2ddl.auto, so db.schema decides whether
        // Hibernate validates, updates, recreates or leaves the schema at startup.
        LocalContainerEntityManagerFactoryBean factory = new LocalContainerEntityManagerFactoryBean();
        factory.setDataSource(dataSource);
        factory.setJpaVendorAdapter(new HibernateJpaVendorAdapter());
        // Both packages are scanned, the library's entities and the example's Sample; an entity
        // class outside them is unknown to Hibernate.
        factory.setPackagesToScan(ChemicalCompound.class.getPackage().getName(), Sample.class.getPackage().getName());
        Properties properties = new Properties();
        properties.setProperty("hibernate.dialect", BingoPostgreSQLDialect.class.getName());
        properties.setProperty("hibernate.hbm2ddl.auto", schemaMode);
        // Makes AUTO and SEQUENCE ids use Hibernate's newer sequence generators, which apply the
        // allocationSize of 50 declared on the entities.
        properties.setProperty("hibernate.id.new_generator_mappings", "true");
        // Tells Hibernate to create LOBs itself instead of through the JDBC connection's own LOB
        // methods, which the PostgreSQL driver does not implement.
        properties.setProperty("hibernate.jdbc.lob.non_contextual_creation", "true");
        factory.setJpaProperties(properties);
        return factory;
    }

    @Bean
    public PlatformTransactionManager transactionManager(EntityManagerFactory entityManagerFactory) {
        return new JpaTransactionManager(entityManagerFactory);
    }

    @Bean
    public CacheManager cacheManager() {
        // Creates named caches on first use, held in this JVM's memory with no expiry.
        return new ConcurrentMapCacheManager();
    }

    /**
     * Fills createdBy and lastModifiedBy with the name of the logged-in user.
     */
    @Bean
    public AuditorAware<String> auditorAware() {
        // Runs on each audited insert and update; with no authentication in the security context,
        // createdBy and lastModifiedBy are left null.
        return () -> {
            Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
            return authentication == null ? null : authentication.getName();
        };
    }

    @Bean
    public RoleHierarchy roleHierarchy(@Value("${security.roleHierarchy}") String hierarchy) {
        RoleHierarchyImpl roleHierarchy = new RoleHierarchyImpl();
        // security.roleHierarchy uses RoleHierarchyImpl's format, lines such as ROLE_A > ROLE_B,
        // so holding a higher role also grants the lower roles' authorities.
        roleHierarchy.setHierarchy(hierarchy);
        return roleHierarchy;
    }

    @Bean
    public ChemicalCompoundPermission chemicalCompoundPermission() {
        return new ChemicalCompoundPermission();
    }

    @Bean
    public ContainablePermission containablePermission() {
        return new ContainablePermission();
    }

    @Bean
    public ChemicalCompoundContainerPermission containerPermission() {
        return new ChemicalCompoundContainerPermission();
    }

    /**
     * Maps each permission target, the class simple name in save_X and delete_X, to its rules.
     */
    @Bean
    public PermissionEvaluator permissionEvaluator() {
        Map<String, Permission> permissions = new HashMap<>();
        // Calling the @Bean methods returns the context's singletons, because @Configuration
        // classes are proxied. Two entity classes with the same simple name would overwrite each
        // other's entry.
        permissions.put(ChemicalCompound.class.getSimpleName(), chemicalCompoundPermission());
        permissions.put(Sample.class.getSimpleName(), containablePermission());
        permissions.put(ChemicalCompoundContainer.class.getSimpleName(), containerPermission());
        return new DefaultPermissionEvaluator(permissions);
    }

    @Bean
    public ChemicalCompoundService<ChemicalCompound> chemicalCompoundService() {
        // The class argument tells the generic implementation its entity type, which erasure hides
        // at runtime.
        return new ChemicalCompoundServiceImpl<>(ChemicalCompound.class);
    }

    @Bean
    public ContainableService<Sample> sampleService() {
        // Sample is the containable type served here and listed under its simple name in the
        // permission map.
        return new ContainableServiceImpl<>(Sample.class);
    }

    @Bean
    public CompoundContainerService<ChemicalCompoundContainer> containerService() {
        return new CompoundContainerServiceImpl<>(ChemicalCompoundContainer.class);
    }
}
