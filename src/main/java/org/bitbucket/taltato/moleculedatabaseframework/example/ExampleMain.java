/*
 * Runs an end-to-end example against a Spring context built from ExampleConfiguration. main checks
 * all four arguments before the context is created, so bad input exits before any bean starts. run
 * then logs in a user with the needed roles, imports the SD file, runs a substructure and a
 * similarity search for the query, exports the first page of substructure matches, renders the
 * first match as a PNG, and prints the query's standard InChIKey. login comes first so that every
 * later service call finds an authenticated user in the security context. Each failure prints its
 * message to standard error and exits with status 1.
 */
package org.bitbucket.taltato.moleculedatabaseframework.example;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.bitbucket.taltato.moleculedatabaseframework.MoleculeDatabaseFrameworkException;
import org.bitbucket.taltato.moleculedatabaseframework.chemistry.ChemicalFormatConverter;
import org.bitbucket.taltato.moleculedatabaseframework.entity.ChemicalCompound;
import org.bitbucket.taltato.moleculedatabaseframework.entity.ChemicalStructure;
import org.bitbucket.taltato.moleculedatabaseframework.entity.Role;
import org.bitbucket.taltato.moleculedatabaseframework.entity.User;
import org.bitbucket.taltato.moleculedatabaseframework.io.CompoundImportError;
import org.bitbucket.taltato.moleculedatabaseframework.io.EntityImportResult;
import org.bitbucket.taltato.moleculedatabaseframework.repository.RoleRepository;
import org.bitbucket.taltato.moleculedatabaseframework.repository.UserRepository;
import org.bitbucket.taltato.moleculedatabaseframework.service.ChemicalCompoundService;
import org.bitbucket.taltato.moleculedatabaseframework.service.ChemicalStructureService;
import org.bitbucket.taltato.moleculedatabaseframework.service.UserService;
import org.bitbucket.taltato.moleculedatabaseframework.structuresearch.SimilarityType;
import org.bitbucket.taltato.moleculedatabaseframework.structuresearch.StructureSearchType;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * The library's example: imports an SD file's compounds, searches them for a query structure,
 * exports and renders the matches and prints the query's standard InChIKey.
 * Arguments: SD file, query structure (SMILES or molfile), export SD file, PNG file.
 */
public class ExampleMain {

    /**
     * login looks up this user and creates it if absent; an existing user of this name keeps its
     * roles and gains ROLES.
     */
    private static final String USERNAME = "example";
    /**
     * Role names granted to the example user; login stores any of them that the role repository
     * does not yet hold.
     */
    private static final String[] ROLES = {"read_ChemicalCompound", "import_ChemicalCompound", "export_ChemicalCompound",
        "create_ChemicalCompound", "update_ChemicalCompound", "read_ChemicalStructure", "save_ChemicalStructure"};
    /**
     * Both searches fetch only page 0 of this size, so at most 20 substructure matches are
     * exported, while print still shows the total count of all matches.
     */
    private static final int PAGE_SIZE = 20;
    /**
     * Passed as the similarity threshold to findBySimilarStructure and shown in that result's
     * heading.
     */
    private static final double MINIMUM_SIMILARITY = 0.5;

    public static void main(String[] args) {
        if (args.length != 4) {
            // fail calls System.exit, so no later check runs with the wrong number of arguments.
            fail("Usage: ExampleMain <sd-file> <query-structure> <export-sd-file> <png-file>");
        }
        // Files.isReadable alone is true for a readable directory, hence the extra directory test.
        if (!Files.isReadable(Paths.get(args[0])) || Files.isDirectory(Paths.get(args[0]))) {
            fail("Can not read the SD file " + args[0]);
        }
        try {
            // Parsing the query here rejects it before the context starts; the InChIKey is
            // discarded and only the exception matters.
            new ChemicalFormatConverter().toStandardInchikey(args[1]);
        } catch (MoleculeDatabaseFrameworkException ex) {
            fail("The query is not a valid structure: " + args[1]);
        }
        // Try-with-resources closes the context before the catch block runs, so fail exits only
        // after the context has shut down.
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(ExampleConfiguration.class)) {
            run(context, args[0], args[1], args[2], args[3]);
        } catch (IOException | MoleculeDatabaseFrameworkException ex) {
            fail(ex.getMessage());
        }
    }

    /**
     * getBean with a raw class is assigned to generically typed variables, which needs the
     * unchecked suppression.
     */
    @SuppressWarnings("unchecked")
    private static void run(AnnotationConfigApplicationContext context, String sdFile, String query, String exportFile, String pngFile)
            throws IOException {
        login(context);
        ChemicalCompoundService<ChemicalCompound> compoundService = context.getBean(ChemicalCompoundService.class);
        ChemicalStructureService<ChemicalStructure> structureService = context.getBean(ChemicalStructureService.class);

        // Maps the SD data field CAS onto the compound property cas, which print later shows for
        // each compound.
        Map<String, String> nameMapping = new HashMap<>();
        nameMapping.put("CAS", "cas");
        try (Reader reader = Files.newBufferedReader(Paths.get(sdFile), StandardCharsets.UTF_8)) {
            EntityImportResult result = compoundService.importSDF(reader, nameMapping, true);
            // Each error line shows only the message, not the structure data the error also
            // carries.
            System.out.printf("Imported %s: %d created, %d updated, %d unchanged, %d errors%n", sdFile,
                    result.getCreatedCount(), result.getUpdatedCount(), result.getUnchangedCount(), result.getImportErrors().size());
            for (CompoundImportError error : result.getImportErrors()) {
                System.out.println("  error: " + error.getMessage());
            }
        }

        Page<ChemicalCompound> substructureMatches = compoundService.findByChemicalStructure(query, StructureSearchType.SUBSTRUCTURE,
                new PageRequest(0, PAGE_SIZE));
        print("Substructure matches", substructureMatches);
        print("Similar compounds (Tanimoto >= " + MINIMUM_SIMILARITY + ")", compoundService.findBySimilarStructure(query,
                SimilarityType.TANIMOTO, MINIMUM_SIMILARITY, null, new PageRequest(0, PAGE_SIZE)));

        // Ids of the first result page only, in page order; ids.get(0) below is the first match on
        // that page.
        List<Long> ids = substructureMatches.getContent().stream().map(ChemicalCompound::getId).collect(Collectors.toList());
        // The export file is created or truncated even when no compound matched, and then receives
        // an empty export.
        try (Writer writer = Files.newBufferedWriter(Paths.get(exportFile), StandardCharsets.UTF_8)) {
            compoundService.exportSDF(ids, writer);
        }
        System.out.println("Exported " + ids.size() + " substructure matches to " + exportFile);
        // Rendering needs a compound id, so with no substructure match no PNG file is written.
        if (!ids.isEmpty()) {
            try (OutputStream out = new FileOutputStream(pngFile)) {
                compoundService.renderChemicalCompound(ids.get(0), out, 400, 300);
            }
            System.out.println("Rendered compound " + ids.get(0) + " to " + pngFile);
        }
        System.out.println("Standard InChIKey of the query: " + structureService.getStandardInChiKey(query));
    }

    /**
     * Creates the example user with the roles it needs, if absent, and logs it in.
     */
    @SuppressWarnings("unchecked")
    private static void login(AnnotationConfigApplicationContext context) {
        RoleRepository roleRepository = context.getBean(RoleRepository.class);
        UserRepository<User> userRepository = context.getBean(UserRepository.class);
        // The lookups and saves run in one transaction and commit together before the user is
        // loaded below.
        new TransactionTemplate(context.getBean(PlatformTransactionManager.class)).execute(status -> {
            User user = userRepository.findByUsername(USERNAME);
            if (user == null) {
                user = new User(USERNAME, null);
            }
            for (String roleName : ROLES) {
                Role role = roleRepository.findByRoleName(roleName);
                // A role not yet stored is saved first, so the user only ever refers to persisted
                // roles.
                user.getRoles().add(role == null ? roleRepository.save(new Role(roleName)) : role);
            }
            return userRepository.save(user);
        });
        // Loaded after the transaction has committed, so the authorities include the roles just
        // granted.
        UserDetails user = context.getBean(UserService.class).loadUserByUsername(USERNAME);
        // The three-argument token counts as authenticated; the credentials are null because no
        // password is checked.
        SecurityContextHolder.getContext().setAuthentication(new UsernamePasswordAuthenticationToken(user, null, user.getAuthorities()));
    }

    private static void print(String title, Page<ChemicalCompound> page) {
        // getTotalElements counts all matches, while the loop below prints only the rows of this
        // page.
        System.out.println(title + ": " + page.getTotalElements());
        for (ChemicalCompound compound : page) {
            System.out.printf("  %d  %s  CAS %s%n", compound.getId(), compound.getCompoundName(), compound.getCas());
        }
    }

    /**
     * System.exit does not return, so callers need no return statement after fail.
     */
    private static void fail(String message) {
        System.err.println(message);
        System.exit(1);
    }
}
