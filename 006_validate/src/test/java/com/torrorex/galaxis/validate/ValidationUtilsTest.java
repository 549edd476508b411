/*
 * Checks that validateEntity reports each constraint violation with the property name joined
 * directly onto the message, with no separator.
 */
package com.torrorex.galaxis.validate;

import static org.assertj.core.api.Assertions.assertThat;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

import org.junit.jupiter.api.Test;

class ValidationUtilsTest {

    static class Item {
        @NotNull
        String name;
        @Size(max = 2)
        String code = "abc";
    }

    @Test
    void validateEntityNamesThePropertyBeforeEachMessage() {
        // A new Item breaks both rules: name is null, and code "abc" has length 3, above the
        // maximum of 2, so two results come back.
        ValidationResults results = new ValidationUtils().validateEntity(new Item());

        assertThat(results.isValid()).isFalse();
        assertThat(results.getValidationResults()).extracting(ValidationResult::getMessage)
                .containsExactlyInAnyOrder("namemust not be null", "codesize must be between 0 and 2");
        Item valid = new Item();
        valid.name = "n";
        // "ab" has length 2, which is at the size limit and still passes.
        valid.code = "ab";
        assertThat(new ValidationUtils().validateEntity(valid).isValid()).isTrue();
    }
}
